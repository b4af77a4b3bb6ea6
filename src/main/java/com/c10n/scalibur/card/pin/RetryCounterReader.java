package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.Pin;

/**
 * 
 * Reads the retry counter of a PIN, see {@link HasRetryCounterReader} and
 * {@link Pin#readRetryCounter()}. A counter of {@link Integer#MAX_VALUE}
 * is reported as the configured maximum.
 *
 */
public class RetryCounterReader extends PinOperation {

	/**
	 * Replaces a counter reading of Integer.MAX_VALUE. By default that reading passes through
	 * unchanged.
	 */
	int maxRc = Integer.MAX_VALUE;

	protected RetryCounterReader(AbstractCard card, Pin pin) {
		super(card, pin);
	}

	protected RetryCounterReader(AbstractCard card, Pin pin, int maxRc) {
		super(card, pin);
		this.maxRc = maxRc;
	}

	public int read() throws ChannelException {
		try (@SuppressWarnings("unused") AbstractCard.Exclusive ex = ctx.exclusive(false)) {
			int rc = pin.readRetryCounter();
			// With maxRc 3, a reading of Integer.MAX_VALUE returns 3, and a reading of 2 returns
			// 2.
			return (Integer.MAX_VALUE == rc) ? maxRc : rc;
		}
	}

}
