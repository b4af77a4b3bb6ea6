/*
 * Pairs a card with one profile Pin and hands out a single Verifier, created with the instance
 * from the same card and pin.
 */
package com.c10n.scalibur.card;

import com.c10n.scalibur.card.pin.Composite;
import com.c10n.scalibur.card.pin.HasVerifier;
import com.c10n.scalibur.card.pin.Verifier;
import com.c10n.scalibur.profile.Pin;

public class BasePin extends Composite<AbstractCard, Pin> implements HasVerifier {

	Verifier verifier = new Verifier(ctx, base) {};
	
	public BasePin(AbstractCard card, Pin profilePin) {
		super(card, profilePin);
	}

	@Override
	public Verifier getVerifier() {
		return verifier;
	}

	public Pin getProfilePin() {
		return base;
	}	
}
