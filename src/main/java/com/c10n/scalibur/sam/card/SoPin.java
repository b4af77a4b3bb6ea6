/*
 * Wraps the SO profile pin for GleuluidCard and exposes a retry-counter reader and a changer over
 * it.
 */
package com.c10n.scalibur.sam.card;

import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.BasePin;
import com.c10n.scalibur.card.pin.Changer;
import com.c10n.scalibur.card.pin.HasChanger;
import com.c10n.scalibur.card.pin.HasRetryCounterReader;
import com.c10n.scalibur.card.pin.RetryCounterReader;
import com.c10n.scalibur.profile.Pin;

/**
 * the SO pin for the GleuluidCard.
 */
public class SoPin extends BasePin implements HasRetryCounterReader, HasChanger {

	/**
	 * Field initializers run after the super constructor returns, so these see the inherited ctx
	 * and base.
	 */
	RetryCounterReader retryCounterReader = new RetryCounterReader(ctx, base) {
	};

	Changer changer = new Changer(ctx, base) {
	};

	/**
	 * Protected: GleuluidCard creates it from within the package.
	 */
	protected SoPin(AbstractCard card, Pin soPin) {
		super(card, soPin);
	}

	@Override
	public Changer getChanger() {
		return this.changer;
	}


	@Override
	public RetryCounterReader getRetryCounterReader() {
		return this.retryCounterReader;
	}

}
