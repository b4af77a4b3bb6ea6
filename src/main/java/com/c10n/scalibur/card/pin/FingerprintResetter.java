package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.fp.FingerprintCallback;
import com.c10n.scalibur.profile.IsoFingerprint;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the entry object to a PIN reset operation using a fingerprint
 * verification.
 */
public class FingerprintResetter extends PinOperation {

	final Logger logger = LoggerFactory.getLogger(FingerprintResetter.class);

	protected FingerprintResetter(AbstractCard card, Pin pin) {
		super(card, pin);
	}

	/**
	 * Resets the PIN of this resetter after verifying a fingerprint. <br>
	 * If the SPE of the PIN supports the reset and the PIN callback does not
	 * ignore it, the SPE resets the PIN; otherwise the PIN callback is used.
	 *
	 * @param pc
	 *            the callback for the new PIN
	 * @param fingerprint
	 *            the fingerprint object to verify
	 * @param fingerprintCallback
	 *            the fingerprint record callback
	 * @throws SCaliburException
	 */
	public void reset(PinCallback pc,
			IsoFingerprint fingerprint, FingerprintCallback fingerprintCallback) throws SCaliburException {
		// Opened with exclusive(false). Each branch ends it and begins again only after the
		// callbacks return.
		try (@SuppressWarnings("unused") AbstractCard.Exclusive ex = ctx.exclusive(false)) {
			Spe spe = useSpe(pin);
			// if the callback is not a ignoring callback and the SPE
			// supports the reset then use the SPE to reset the PIN
			// else use the callback to do the reset
			if (!(pc instanceof IgnoreSpePinCallback) &&
					(null != spe) &&
					spe.isResetSupported()) {
				ex.end();
				// Only the minutiae are requested; the new PIN comes from the SPE.
				try (FingerprintCallback.Minutiae minutiae = fingerprintCallback.getMinutiae()) {
					//
					// 0. begin exclusive
					//
					ex.begin(true);
					//
					// 1. verify before reset
					//
					logger.debug("Verify Fingerprint");
					// The fingerprint is verified first, so if this throws, no reset happens.
					fingerprint.verify(minutiae.getValue());
					//
					// 2. reset by spe
					//
					logger.debug("Reset PIN with SPE");
					spe.reset();
				}
			} else {
				ex.end();
				try (FingerprintCallback.Minutiae minutiae = fingerprintCallback.getMinutiae()) {
					// Minutiae are requested before the new PIN, and both are closed after the
					// reset.
					try (PinCallback.PinValue pv = pc.getPin()) {
						//
						// 0. begin exclusive
						//
						ex.begin(true);
						//
						// 1. verify before reset
						//
						logger.debug("Verify Fingerprint");
						fingerprint.verify(minutiae.getValue());
						//
						// 2. set the new pin
						//
						logger.debug("Reset PIN");
						// Runs only after the fingerprint verification above has returned.
						pin.reset(pv.getValue());
					}
				}
			}
		} catch (RuntimeException | SCaliburException e) {
			throw e;
		} catch (Exception e) {
			throw new SCaliburException(e);
		}

	}

}
