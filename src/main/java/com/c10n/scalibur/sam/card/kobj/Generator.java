/*
 * Generates a key pair in a card key slot and records the result. generate holds exclusive card
 * access, selects the slot, verifies the PIN passed at construction, and has the profile slot
 * generate the key. It then stores the public key and algorithm on the GleuluidKeyObject and saves
 * the card's configuration data, so the new key survives in the stored configuration.
 */
package com.c10n.scalibur.sam.card.kobj;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.pin.IgnoreSpePinCallback;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;
import com.c10n.scalibur.sam.card.GleuluidCard;

import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Generator extends com.c10n.scalibur.card.kobj.Generator {
	final Logger logger = LoggerFactory.getLogger(Generator.class);
	GleuluidKeyObject keySlot;
	GleuluidCard ctx;

	protected Generator(GleuluidCard ctx, Pin pin, GleuluidKeyObject keyObject) {
		super(ctx, pin, keyObject);
		this.keySlot = keyObject;
		this.ctx = ctx;
	}

	public PublicKey generate(PinCallback pinCallback, String algorithm, AlgorithmParameterSpec keyParams)
		throws ChannelException {
		try (AbstractCard.Exclusive e = ctx.exclusive(true)) {
			keySlot.getProfileKeySlot().select();
			if (null != pin) {
				Spe spe = useSpe(this.pin);
				// The PIN comes from the callback when the callback asks to bypass the SPE, when
				// no SPE is found, or when the SPE cannot verify. Otherwise spe.verify does the
				// check without a typed value.
				if ((pinCallback instanceof IgnoreSpePinCallback) || null == spe || !spe.isVerifySupported()) {
					// release exclusive access while the PIN is requested
					e.end(false);
					try (PinCallback.PinValue pinValue = pinCallback.getPin()) {
						// Exclusive access is taken again before verify, so the PIN check,
						// generation and save run under one exclusive hold.
						e.begin(true);
						logger.debug("verify PIN");
						pin.verify(pinValue.getValue());
					} catch (SCaliburException ex) {
						throw new ChannelException(ex);
					}
				} else {
					logger.debug("verify PIN with SPE");
					spe.verify();
				}

			}
			PublicKey newPublicKey = this.keySlot.getProfileKeySlot().generate(algorithm, keyParams);
			// setPublicKey also derives the key identifier, so both must be set before
			// saveConfigData for the saved data to carry them.
			keySlot.setPublicKey(newPublicKey);
			keySlot.setAlgorithm(algorithm);
			ctx.saveConfigData();
			return newPublicKey;
		} catch (RuntimeException | ChannelException e) {
			throw e;
		} catch (Exception e) {
			throw new ChannelException(e);
		}
	}

}
