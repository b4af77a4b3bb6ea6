/*
 * Wraps the user profile pin for GleuluidCard with a retry-counter reader, a changer and an
 * unblocker that is also given the SO profile pin.
 */
package com.c10n.scalibur.sam.card;

import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.BasePin;
import com.c10n.scalibur.card.pin.Changer;
import com.c10n.scalibur.card.pin.HasChanger;
import com.c10n.scalibur.card.pin.HasRetryCounterReader;
import com.c10n.scalibur.card.pin.HasUnblocker;
import com.c10n.scalibur.card.pin.RetryCounterReader;
import com.c10n.scalibur.card.pin.Unblocker;
import com.c10n.scalibur.profile.Pin;

/**
 * the user pin for the GleuluidCard.
 */
public class UserPin extends BasePin implements HasRetryCounterReader, HasChanger, HasUnblocker {

	RetryCounterReader retryCounterReader = new RetryCounterReader(ctx, base) {
	};

	Changer changer = new Changer(ctx, base) {
	};

	Unblocker unblocker = null;

	protected UserPin(AbstractCard card, Pin userPin, Pin soPin) {
		super(card, userPin);
		// Built here, not as a field initializer, because it needs the soPin parameter; it runs
		// after super has returned, so the inherited base is available.
		unblocker = new Unblocker(card, base, soPin) {
		};
	}

	@Override
	public Changer getChanger() {
		return this.changer;
	}

	@Override
	public Unblocker getUnblocker() {
		return this.unblocker;
	}

	@Override
	public RetryCounterReader getRetryCounterReader() {
		return this.retryCounterReader;
	}

}
