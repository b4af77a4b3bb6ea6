package com.c10n.scalibur.card.kobj;

import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.Operation;
import com.c10n.scalibur.profile.Pin;

/**
 * @clearText abstract for all operation based on KeyObject key-slots
 */
public abstract class KeyObjectOperation extends Operation {

	/**
	 * May be null. Subclasses then skip PIN verification and act on the key object directly.
	 */
	protected Pin pin;
	protected AbstractKeyObject keyObject;

	/**
	 * @clearText internal constructor
	 */
	KeyObjectOperation(AbstractCard card, Pin p, AbstractKeyObject ko) {
		super(card);
		pin = p;
		keyObject = ko;
	}
}
