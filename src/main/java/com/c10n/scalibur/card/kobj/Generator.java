/*
 * Generates a key pair in a card key slot and returns its public key. Inside one exclusive section
 * it verifies the PIN when one is set, by callback or by a verify-capable SPE, then selects the
 * slot and generates with the given algorithm and spec.
 */
package com.c10n.scalibur.card.kobj;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.pin.IgnoreSpePinCallback;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A key-object generator, to create new key pairs.
 */
public class Generator extends KeyObjectOperation {

	final Logger logger = LoggerFactory.getLogger(Generator.class);

	protected Generator(AbstractCard card, Pin pin, AbstractKeyObject ko) {
		super(card, pin, ko);
	}

	/**
	 *
	 * @param callback
	 *            callback to get the PIN
	 * @param algorithm
	 *            key algorithm name
	 * @apiNote RSA and EC are supported
	 * @throws ChannelException
	 */
	public PublicKey generate(PinCallback callback, String algorithm,
			AlgorithmParameterSpec spec) throws ChannelException {
		try (AbstractCard.Exclusive excl = ctx.exclusive(true)) {

			if (null != pin) {
				Spe spe = useSpe(pin);
				if (callback instanceof IgnoreSpePinCallback || null == spe
						|| !spe.isVerifySupported()) {
					// The callback runs between ending the exclusive section and beginning it
					// again, and the PIN value is closed once verify returns.
					excl.end(false);
					try (PinCallback.PinValue pv = callback.getPin()) {
						excl.begin(true);
						logger.debug("verify PIN");
						pin.verify(pv.getValue());
					} catch (SCaliburException e) {
						throw new ChannelException(e);
					}
				} else {
					logger.debug("verify PIN with SPE");
					spe.verify();
				}
			}
			keyObject.getProfileKeySlot().select();
			return keyObject.getProfileKeySlot().generate(algorithm, spec);

		} catch (RuntimeException | ChannelException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ChannelException(ex);
		}
	}
}
