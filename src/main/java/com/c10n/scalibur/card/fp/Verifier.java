package com.c10n.scalibur.card.fp;

import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.IsoFingerprint;

/**
 * Verifies an given fingerprint against a fingerprint stored on card.
 */
public class Verifier extends FingerprintOperation {

    /**
     * @clearText internal constructor
     */
    protected Verifier(AbstractCard card, IsoFingerprint fp) {
        super(card, fp);
    }

    /**
     * Verifies an given fingerprint against a fingerprint stored on
     * card.
     *
     * @param callback called to get minutiae for verification
     * @throws SCaliburException
     */
    public void verify(FingerprintCallback callback) throws SCaliburException {
        // Minutiae are obtained before the card is locked, so capturing them does not hold the
        // card. The two resources close in reverse order.
        try (FingerprintCallback.Minutiae mi = callback.getMinutiae()) {
            try (AbstractCard.Exclusive excl = ctx.exclusive(true)) {
                base.verify(mi.getValue());
            }
        } catch (RuntimeException | SCaliburException re) {
            throw re;
        } catch (Exception ex) {
            throw new SCaliburException(ex);
        }
    }
}
