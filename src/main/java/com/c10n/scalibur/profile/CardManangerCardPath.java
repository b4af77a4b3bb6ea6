/*
 * Card path selected by an empty application name with FCI returned; nothing is sent when the
 * context already tracks this path as current.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;

public class CardManangerCardPath implements CardPath {
	CardPathCtx ctx;
		
	static final byte[] empty = new byte[0];
	
	public CardManangerCardPath(CardPathCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public void select() throws ChannelException {
		if (this == ctx.getCurrentCardPath()) return;
		Commands cmds = ctx.getCommands();
		// Secure messaging is cleared first, so this select is sent without it.
		cmds.setSecureMessaging(null);
		cmds.selectByName(empty, Commands.FO.FIRST_OR_ONLY, Commands.FCI.FCI);
		ctx.setCurrentCardPath(this);
	}
}
