/*
 * Wraps the profile KeyObject given at construction and returns it from getProfileKeySlot for the
 * key-object operations to use.
 */
package com.c10n.scalibur.card.kobj;

import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.KeyObject;

/**
 * @clearText abstract class to key-object
 */
public abstract class AbstractKeyObject implements KeyObjectMarker {

	KeyObject keyObject = null;
	
	protected AbstractKeyObject(AbstractCard card, KeyObject ko) {
		keyObject = ko;
	}
	
	public KeyObject getProfileKeySlot() {
		return keyObject;
	}

}
