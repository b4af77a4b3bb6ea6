package com.c10n.scalibur.card.fp;

import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.Operation;
import com.c10n.scalibur.profile.IsoFingerprint;

/**
 * @clearText abstract for all operation based on IsoFingerprint
 */
public abstract class FingerprintOperation extends Operation {

    /**
     * Package-visible so subclasses in this package act on the same fingerprint profile object the
     * constructor receives.
     */
    IsoFingerprint base;

    /**
     * @clearText internal constructor
     */
    protected FingerprintOperation(AbstractCard card, IsoFingerprint fp) {
        super(card);
        base = fp;
    }
}
