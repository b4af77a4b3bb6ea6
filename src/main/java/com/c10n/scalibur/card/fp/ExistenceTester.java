package com.c10n.scalibur.card.fp;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.IsoFingerprint;

/**
 * <p>
 * A fingerprint card PIN to see whether it exists on card.
 */
public class ExistenceTester extends FingerprintOperation {
    /**
     * @clearText internal constructor
     */
    protected ExistenceTester(AbstractCard card, IsoFingerprint fp) {
        super(card, fp);
    }

    /**
     * Returns information whether the given PIN exists on card.
     *
     * @return true if PIN exists, otherwise false
     * @throws ChannelException
     */
    public boolean exists() throws ChannelException {
        // The card is held only for this query and released when the try block exits, even if
        // isExisting throws.
        try (AbstractCard.Exclusive excl = ctx.exclusive(false)) {
            return base.isExisting();
        }
    }
}
