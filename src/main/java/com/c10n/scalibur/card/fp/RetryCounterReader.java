package com.c10n.scalibur.card.fp;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.IsoFingerprint;

/**
 * <p>
 * Reads the retry counter of a fingerprint on card.
 */
public class RetryCounterReader extends FingerprintOperation {
    /**
     * @clearText internal constructor
     */
    protected RetryCounterReader(AbstractCard card, IsoFingerprint fp) {
        super(card, fp);
    }

    /**
     * Returns the retry counter of the fingerprint on card.
     *
     * @return the retry counter
     * @throws ChannelException
     */
    public int read() throws ChannelException {
        // Exclusive access is released by try-with-resources on every exit, including when
        // readRetryCounter throws ChannelException.
        try (AbstractCard.Exclusive excl = ctx.exclusive(false)) {
            return base.readRetryCounter();
        }
    }
}
