/*
 * Reads one numbered data group under a card path and gives its single read-mask bit; read selects
 * the path, then the group's file, then reads all of it.
 */
package com.c10n.scalibur.ngeid.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.profile.CardPath;
import com.c10n.scalibur.profile.ProfileContext;

public class ReadableDG {

	ProfileContext ctx;
	CardPath path;
	int dg;

	protected ReadableDG(ProfileContext ctx, CardPath path, int dg) {
		this.ctx = ctx;
		this.path = path;
		this.dg = dg;
	}

	public byte[] read() throws ChannelException {
		Commands cmds = ctx.getCommands();
		path.select();
		// The file id is 0x100 combined with the group number, e.g. dg 2 gives 0x0102.
		cmds.selectEF(0x100 | dg, Commands.FCI.NONE);
		return cmds.readBinaryAll();
	}

	/**
	 * Calculates the bitmask for reading the DG.
	 *  
	 * @return the mask
	 */
	public long ra() {
		// dg 1 gives bit 8 (0x100), dg 3 gives bit 10.
		return (1l << (8 + dg - 1));
	}

	public int getDG() {
		return dg;
	}
}
