package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.PaceSpe;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the entry object for PIN reset operations with a PUK.
 * <p>
 * The PUK is verified first, then the PIN is reset. Each step uses the SPE of
 * the PUK or PIN if it supports the step and the callback does not ignore it;
 * otherwise the callbacks supply the credentials.
 */
public class PukResetter extends PinOperation {

	final Logger logger = LoggerFactory.getLogger(HasPukResetter.class);

	/**
	 * Hold a reference to the PUK
	 */
	Pin puk;

	protected PukResetter(AbstractCard card, Pin pin, Pin puk) {
		super(card, pin);
		this.puk = puk;
	}

	/**
	 * Resets the PIN of this resetter. <br>
	 * The behavior of this method depends on the accessibility for the SPE to
	 * find out which steps have to be done to reset the PIN with an additional
	 * verification of the PUK.
	 *
	 * @param callback
	 *            the callback for the PUK and the new PIN
	 *
	 * @throws SCaliburException
	 */
	public void reset(PinPairCallback callback) throws SCaliburException {
		// Both SPEs are looked up inside the first exclusive session, and the all-SPE path never
		// leaves it.
		try (AbstractCard.Exclusive ex = ctx.exclusive(true)) {
			Spe pinSpe = useSpe(pin);
			Spe pukSpe = useSpe(puk);
			// if the callback is not a ignoring callback and both SPE
			// support their step then use the SPE to verify the PUK and
			// reset the PIN
			// else use the callback to do the verify and reset
			if (!(callback instanceof IgnoreSpePinPairCallback) && (null != pinSpe) && (null != pukSpe)
					&& pinSpe.isResetSupported() && pukSpe.isVerifySupported()) {
				// Used only when the pair callback does not ignore SPEs and both SPEs support
				// their step. This method has no mixed path.
				logger.debug("Verify PUK with SPE");
				pukSpe.verify();
				logger.debug("Reset PIN with SPE");
				pinSpe.reset();
				return;
			}
			// The session is ended while the callback collects the PUK and the new PIN, and begun
			// again before the card is used.
			ex.end(false);
			try (@SuppressWarnings("resource")
			PinPairCallback.PinPair pair = callback.getPinPair()) {
				ex.begin(true);
				//
				// 1. verify before reset
				//
				logger.debug("Verify PUK");
				// First is the PUK and second the new PIN. The PUK is verified first, so a failure
				// skips the reset.
				puk.verify(pair.getFirst());
				//
				// 2. set the new pin
				//
				logger.debug("Reset PIN");
				pin.reset(pair.getSecond());
			}

		} catch (RuntimeException | SCaliburException e) {
			throw e;
		} catch (Exception e) {
			throw new SCaliburException(e);
		}

	}

	/**
	 * Resets the PIN of this resetter. <br>
	 * The behavior of this method depends on the accessibility for the SPE to
	 * find out which steps have to be done to reset the PIN.
	 *
	 * @param callback
	 *            the puk callback
	 * @param newCallback
	 *            the new PIN callback
	 *
	 * @throws SCaliburException
	 */
	public void reset(PinCallback callback, PinCallback newCallback) throws SCaliburException {
		try (@SuppressWarnings("unused") AbstractCard.Exclusive ex = ctx.exclusive(true)) {
			Spe pinSpe = useSpe(pin);
			Spe pukSpe = useSpe(puk);
			// both SPE are used only if no callback ignores them and both
			// support their step
			if ((callback instanceof IgnoreSpePinCallback) || (newCallback instanceof IgnoreSpePinCallback) ||
					(null == pinSpe) || (null == pukSpe) ||
					!pinSpe.isResetSupported() ||
					!pukSpe.isVerifySupported()) {
				// Reached when at least one SPE step is unusable or ignored. The PIN SPE reset is
				// preferred over the PUK SPE verify.
				if (!(newCallback instanceof IgnoreSpePinCallback) && (null != pinSpe) && pinSpe.isResetSupported()) {
					// verify the PUK by callback and reset the PIN by spe
					ex.end();
					logger.debug("reset PIN with PUK callback and PIN SPE");
					try (PinCallback.PinValue pv = callback.getPin()) {
						// pukSpe may be null here. The instanceof check then fails and the PUK
						// object verifies the value.
						ex.begin(true);
						//
						// 1. verify before reset
						//
						if (pukSpe instanceof PaceSpe) {
							logger.debug("verify PUK");
							((PaceSpe) pukSpe).verify(pv.getValue());
						} else {
							logger.debug("verify PUK");
							puk.verify(pv.getValue());
						}
						//
						// 2. reset the PIN by spe
						//
						logger.debug("reset PIN");
						pinSpe.reset();
					}
					return;
				} else if (!(callback instanceof IgnoreSpePinCallback) && (null != pukSpe)
						&& pukSpe.isVerifySupported()) {
					// verify the PUK by spe and reset the PIN by callback
					ex.end(false);
					// The PUK SPE verifies, so only the new PIN is requested from the callback.
					logger.debug("reset PIN with PUK SPE and PIN callback");
					try (PinCallback.PinValue pv = newCallback.getPin()) {
						ex.begin(true);
						//
						// 1. verify before reset
						//
						logger.debug("verify PUK");
						// On this path pukSpe is non-null and supports verify.
						pukSpe.verify();
						//
						// 2. reset the PIN by callback
						//
						logger.debug("reset PIN");
						pin.reset(pv.getValue());
					}
					return;
				}
				// verify the PUK by callback and reset the PIN by callback
				ex.end(false);
				// Last resort: both credentials come from callbacks, PUK first, and both are
				// zeroed on leaving.
				logger.debug("reset PIN with callbacks");
				// get the PUK from the first callback
				try (PinCallback.PinValue pv = callback.getPin()) {
					// get the new PIN from the second callback
					try (PinCallback.PinValue npv = newCallback.getPin()) {
						ex.begin(true);
						//
						// 1. verify before reset
						//
						logger.debug("verify PUK");
						puk.verify(pv.getValue());
						//
						// 2. set the new pin
						//
						logger.debug("reset PIN");
						pin.reset(npv.getValue());
					}
				}
				return;
			}

			// verify the PUK by spe and reset the PIN by spe
			logger.debug("reset PIN with SPE");
			logger.debug("verify PUK");
			// No callback runs here, so the first exclusive session is kept throughout.
			pukSpe.verify();
			logger.debug("reset PIN");
			pinSpe.reset();
			return;

		} catch (RuntimeException | SCaliburException e) {
			throw e;
		} catch (Exception e) {
			throw new SCaliburException(e);
		}

	}

}
