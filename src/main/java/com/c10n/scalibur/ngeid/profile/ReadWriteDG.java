/*
 * Adds writing to a readable data group: write selects the parent path, then the group's file, and
 * overwrites its whole content.
 */
package com.c10n.scalibur.ngeid.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.profile.CardPath;
import com.c10n.scalibur.profile.ProfileContext;

public class ReadWriteDG extends ReadableDG {

	protected ReadWriteDG(ProfileContext ctx, CardPath path, int dg) {
		super(ctx, path, dg);
	}

	public void write(byte[] data) throws ChannelException {
		Commands cmds = ctx.getCommands();
		path.select();
		cmds.selectEF(0x100 | dg, Commands.FCI.NONE);
		cmds.updateBinaryAll(data);
	}

	/**
	 * Calculates the bitmask for reading and writing the DG.
	 *  
	 * @return the mask
	 */
	public long wa() {
		// For dg 1 this sets bit 34 plus the read bit 8 from ra.
		return (1l << (35 - dg)) | ra();
	}

}
