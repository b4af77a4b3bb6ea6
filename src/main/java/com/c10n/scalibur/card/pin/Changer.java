package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.PaceSpe;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the entry object for PIN change operations.
 * <p>
 * Each change method can be used with a {@link PinPairCallback} or with two
 * {@link PinCallback} instances.
 * <p>
 * If the change is called with a {@link IgnoreSpePinPairCallback} or a
 * {@link IgnoreSpePinCallback} callback the SPE object related to the PIN
 * object will be ignored. Otherwise the SPE will be used instead of the
 * callback for every step it supports.
 */
public class Changer extends PinOperation {

	final Logger logger = LoggerFactory.getLogger(Changer.class);

	protected Changer(AbstractCard card, Pin pin) {
		super(card, pin);
	}

	/**
	 * Changes the PIN with a PIN pair. If the {@link PinPairCallback} is a
	 * {@link IgnoreSpePinPairCallback} any SPE related to the PIN will be
	 * ignored even if it is there and could be used. Otherwise the SPE will be
	 * used if it supports the change.
	 *
	 * @param pc
	 *            the pin pair callback
	 *
	 * @throws SCaliburException
	 */
	public void change(PinPairCallback pc) throws SCaliburException {
		// Every path ends this session before a callback runs and begins it again before touching
		// the card. The SPE-only path keeps it throughout.
		try (AbstractCard.Exclusive ex = ctx.exclusive(true)) {
			Spe spe = useSpe(pin);
			// if the callback ignores the SPE or there is no SPE supporting
			// the change, ask the callback for the current and the new PIN
			if ((pc instanceof IgnoreSpePinPairCallback) || (null == spe) ||
					!spe.isChangeSupported()) {
				// The session is ended before the callback runs, so the caller supplies both PINs
				// outside it.
				ex.end(false);
				try (PinPairCallback.PinPair pair = pc.getPinPair()) {
					ex.begin(true);
					logger.debug("Change PIN");
					// Both arrays are zeroed when the pair closes, right after this call.
					pin.change(pair.getFirst(), pair.getSecond());
				}
				return;
			}

			// - use the spe to change the PIN
			logger.debug("Change PIN with SPE");
			spe.change();

		} catch (RuntimeException | SCaliburException e) {
			// Card and runtime errors pass through unchanged. Anything else a callback throws is
			// wrapped in SCaliburException.
			throw e;
		} catch (Exception e) {
			throw new SCaliburException(e);
		}
	}

	/**
	 * Changes the PIN of this {@link Changer}. <br>
	 * The behavior of this method depends on the steps the SPE supports and on
	 * whether the callbacks ignore the SPE.
	 *
	 * @param pc
	 *            the current PIN callback
	 * @param newCallback
	 *            the new PIN callback
	 * @throws SCaliburException
	 */
	public void change(PinCallback pc, PinCallback newCallback) throws SCaliburException {
		try (AbstractCard.Exclusive ex = ctx.exclusive(true)) {
			Spe spe = useSpe(pin);
			// the SPE changes the PIN only if no callback ignores it and
			// it supports the change
			if ((pc instanceof IgnoreSpePinCallback) ||
					(newCallback instanceof IgnoreSpePinCallback) ||
					(null == spe) ||
					!spe.isChangeSupported()) {
				// Reached when the SPE cannot change the PIN. An SPE reset with the current PIN
				// from the callback is tried next.
				if ((newCallback instanceof IgnoreSpePinCallback) ||
						(null == spe) ||
						!spe.isResetSupported()) {
					// An SPE reset is unavailable. The SPE verifies with the new PIN from the
					// callback, or else both callbacks are used.
					if ((pc instanceof IgnoreSpePinCallback) ||
							(null == spe) ||
							!spe.isVerifySupported()) {
						// - use two credentials from the callbacks
						// and apply them to the PIN change method
						ex.end(false);
						logger.debug("Change PIN with callbacks");
						// The old PIN is requested before the new one, and both are zeroed on
						// leaving.
						try (PinCallback.PinValue oldpv = pc.getPin()) {
							try (PinCallback.PinValue newpv = newCallback.getPin()) {
								ex.begin(true);
								pin.change(
										oldpv.getValue(),
										newpv.getValue());
							}
						}
						return;
					}
					// - verify the current PIN with the SPE and reset
					// the PIN with the value of the new PIN callback
					ex.end(false);
					logger.debug("Change PIN with current SPE and new callback");
					try (PinCallback.PinValue newpv = newCallback.getPin()) {
						ex.begin(true);
						// Here spe is non-null and supports verify. If verification throws, the
						// reset is skipped.
						spe.verify();
						pin.reset(newpv.getValue());
					}
					return;
				}
				// - verify the current PIN with the callback and reset
				// the PIN with the SPE
				ex.end();
				logger.debug("Change PIN with current callback and new SPE");
				try (PinCallback.PinValue pv = pc.getPin()) {
					// Here spe is non-null with reset support. A PaceSpe verifies the entered
					// value itself; otherwise the PIN object verifies it.
					ex.begin(true);

					// step 1: verify the current PIN
					if (spe instanceof PaceSpe) {
						((PaceSpe) spe).verify(pv.getValue());
					} else {
						pin.verify(pv.getValue());
					}

					// step 2: reset the PIN with the SPE
					spe.reset();
				}
				return;
			}
			// - use the spe to change the PIN
			logger.debug("Change PIN with SPE");
			spe.change();

		} catch (RuntimeException | SCaliburException e) {
			throw e;
		} catch (Exception e) {
			throw new SCaliburException(e);
		}

	}

}
