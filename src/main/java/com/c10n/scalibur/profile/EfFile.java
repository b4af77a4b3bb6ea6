package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;

/**
 * CardPath represented by a file-id.
 * Execution of the select operation selects the ef with the provided file-id using the provided parent
 * CardPath object.
 * Understands and tracks the execution of select-operations.
 * Executes a select command if needed.
 * If the card switches to another application the tracking should be set correctly using 
 * setCurrentCardPath(), but this should be the exception!
 *
 */
public class EfFile implements CardPath {
	private CardPath parent;
	private int fid;
	private CardPathCtx ctx;
	
	public EfFile(CardPathCtx ctx, CardPath parent, int fid) {
		this.parent = parent;
		this.fid = fid;
		this.ctx = ctx;
	}
		
	protected CardPathCtx getCtx() {
		return ctx;
	}

	protected CardPath getParent() {
		return parent;
	}

	@Override
	public void select() throws ChannelException {
		// Returns without sending anything when this exact object is current. Otherwise the parent
		// is selected first, so a chain of EfFiles resolves from the top down.
		if (this == ctx.getCurrentCardPath()) return;
		parent.select();			
		Commands cmds = ctx.getCommands();				
		cmds.selectEF(fid, Commands.FCI.NONE);
		// Once this file is recorded, the parent is no longer current, so a later parent.select()
		// selects it again.
		ctx.setCurrentCardPath(this);
	}
	
	public int getFid() {
		return fid;
	}
	
}
