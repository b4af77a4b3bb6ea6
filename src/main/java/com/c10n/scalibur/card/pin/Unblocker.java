package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unblocks a blocked PIN with the PUK
 *
 */
public class Unblocker extends PinOperation {

	final Logger logger = LoggerFactory.getLogger(Unblocker.class);

	/**
	 * Holds a reference to the puk object
	 */
	Pin puk;

	protected Unblocker(AbstractCard card, Pin pin, Pin puk) {
		super(card, pin);
		this.puk = puk;
	}

	/**
	 * Unblock the pin of the unblocker. The behavior is dependent on the
	 * SPE of the PUK and the Pin callback.<br>
	 * <p>
	 * If the {@link PinCallback} is a {@link IgnoreSpePinCallback}, even if
	 * there is a SPE available the SPE will be ignored. Otherwise, if the SPE
	 * of the PUK supports verification the Pin callback is ignored and the
	 * SPE used to verify the PUK.
	 * <p>
	 * If for the puk there is no SPE or it does not support verification,
	 * the Pin callback is always used.
	 *
	 * @param pc
	 *            the pin callback
	 *
	 * @throws SCaliburException
	 */
	public void unblock(PinCallback pc) throws SCaliburException {
		try (AbstractCard.Exclusive ex = ctx.exclusive(true)) {
			Spe spe = useSpe(puk);
			// if the callback is not a ignoring callback and the SPE
			// supports verification then use the SPE to verify the PUK
			// else use the callback to verify the PUK
			if (!(pc instanceof IgnoreSpePinCallback) &&
					(null != spe) &&
					spe.isVerifySupported()) {
				// On the SPE path no callback runs, so the first exclusive session is kept.
				logger.debug("Verify PUK with SPE");
				spe.verify();
				logger.debug("Unblock PIN");
				// unblock takes no value and always follows a PUK verification.
				pin.unblock();
				return;
			}
			// The session is ended while the callback collects the PUK, and begun again before
			// verifying.
			ex.end(false);
			try (PinCallback.PinValue pv = pc.getPin()) {
				//
				// 0. begin exclusive
				//
				ex.begin(true);
				//
				// 1. verify before unblock
				//
				logger.debug("Verify PUK");
				// If verification throws, the PIN is not unblocked.
				puk.verify(pv.getValue());
				//
				// 2. unblock the pin
				//
				logger.debug("Unblock PIN");
				pin.unblock();
			}

		} catch (RuntimeException | SCaliburException e) {
			throw e;
		} catch (Exception e) {
			throw new SCaliburException(e);
		}

	}

}
