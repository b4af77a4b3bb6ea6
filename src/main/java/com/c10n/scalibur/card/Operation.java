package com.c10n.scalibur.card;

import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;
import com.c10n.scalibur.profile.SpePin;

/**
 * Abstract base operation.
 * All card operations implement {@link Operation}.
 */
public abstract class Operation {

	
	/**
	 * Card parent context.
	 */
	protected final AbstractCard ctx;

	
	/**
	 * Protected default constructor.
	 * @param ctx Associated card context.
	 */
	protected Operation(AbstractCard ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Returns null, meaning the PIN callback is used, when SPE is off for the card or the PIN is
	 * not an SpePin.
	 */
	protected Spe useSpe(Pin pin) {
		if(!ctx.isUseSpe()) {
			return null;
		}
		if( !(pin instanceof SpePin) ) {
			return null;
		}
		return ((SpePin)pin).getSpe();
	}
	
}
