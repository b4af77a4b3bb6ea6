package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies a PIN, with the SPE of the PIN or with a {@link PinCallback}.
 */
public class Verifier extends PinOperation {

	final Logger logger = LoggerFactory.getLogger(Verifier.class);

	protected Verifier(AbstractCard card, Pin pin) {
		super(card, pin);
	}

	/**
	 * Verifies the PIN of this verifier. If the {@link PinCallback} is a
	 * {@link IgnoreSpePinCallback} the SPE is ignored; otherwise the SPE is
	 * used when it supports verification, and the callback is not asked.
	 *
	 * @param pc
	 *            the pin callback
	 * @throws SCaliburException
	 */
	public void verify(PinCallback pc) throws SCaliburException {
		try (AbstractCard.Exclusive ex = ctx.exclusive(true)) {
			Spe spe = useSpe(pin);
			if (!(pc instanceof IgnoreSpePinCallback) &&
					(null != spe) &&
					spe.isVerifySupported()) {
				logger.debug("Verify PIN with SPE");
				spe.verify();
				return;
			}
			ex.end(false);
			try (PinCallback.PinValue pv = pc.getPin()) {
				ex.begin(true);
				logger.debug("Verify PIN");
				pin.verify(pv.getValue());
			}
		} catch (RuntimeException | SCaliburException e) {
			throw e;
		} catch (Exception e) {
			throw new SCaliburException(e);
		}
	}

}
