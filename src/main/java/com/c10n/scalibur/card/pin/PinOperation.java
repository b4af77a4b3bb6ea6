package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.Operation;
import com.c10n.scalibur.profile.Pin;

/**
 * Base class for PIN operations
 */
public abstract class PinOperation extends Operation {

	/** The pin object */
	Pin pin;
	
	/**
	 * The constructor is package-private, so only classes in this package can subclass it.
	 */
	PinOperation(AbstractCard ctx, Pin pin) {
		super(ctx);
		this.pin = pin;
	}

}
