package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.utilities.coder.Hex;

import java.io.IOException;

/**
 * CardPath represented by an application identifier.
 * Execution of the select operation selects the application with the provided AID.
 * Understands and tracks the execution of select-operations on the card represented by the provided ctx.
 * Executes a select command if needed. 
 * If the card switches to another application the tracking should be set correctly using 
 * setCurrentCardPath(), but this should be the exception!
 * 
 */
public class AidCardPath implements CardPath {
	CardPathCtx ctx;
	byte[] aid;

	public AidCardPath(CardPathCtx ctx, byte[] aid) {
		this.ctx = ctx;
		this.aid = aid;
	}
	
	public AidCardPath(CardPathCtx ctx, String hex) throws IOException {
		this(ctx, Hex.decode(hex));
	}

	@Override
	public void select() throws ChannelException {
		// The check compares object identity, not AIDs, so two AidCardPath objects with the same
		// AID both issue a select.
		if (this == ctx.getCurrentCardPath()) return;
		Commands cmds = ctx.getCommands();				
		cmds.selectByName(aid, Commands.FO.FIRST_OR_ONLY, Commands.FCI.NONE);
		// Tracking is updated only after the select succeeds; a failed select leaves the previous
		// path recorded.
		ctx.setCurrentCardPath(this);
		
	}
}
