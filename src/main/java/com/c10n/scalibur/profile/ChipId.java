/*
 * Reads a chip id: selects the path, sends one fixed command and slices the reply.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;

import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

public class ChipId {
	ProfileContext ctx;
	CardPath path;

	protected ChipId(ProfileContext ctx, CardPath path) {
		this.ctx = ctx;
		this.path = path;
	}

	public byte[] read() throws ChannelException {
		path.select();
		Commands cmds = ctx.getCommands();
		byte[] resp = cmds._transmit(new CommandAPDU(0x80,0xCA,0x9F,0x7F, Commands.NE_MAX_SHORT));
		// Returns the eight bytes at offsets 13 to 20; copyOfRange zero-pads a shorter response
		// and throws if it is under 13 bytes.
		return Arrays.copyOfRange(resp, 13 ,21); 
	}
	
}
