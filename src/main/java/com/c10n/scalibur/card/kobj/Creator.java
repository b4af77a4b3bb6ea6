/*
 * Creates a key object in a card key slot. The spec-based create turns an RSA or EC parameter spec
 * into a bit size and passes it to the size-based create. That method runs in one exclusive
 * section: it verifies the PIN when one is set, builds a type and capacity for the algorithm and
 * asks the key slot to create the object.
 */
package com.c10n.scalibur.card.kobj;

import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.pin.IgnoreSpePinCallback;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A key-object create
 */
public class Creator extends KeyObjectOperation {

	final Logger logger = LoggerFactory.getLogger(Creator.class);

	protected Creator(AbstractCard card, Pin pin, AbstractKeyObject ko) {
		super(card, pin, ko);
	}

	/**
	 *
	 * @param callback
	 *            callback to get the PIN
	 * @apiNote RSA and EC are supported
	 * @throws ChannelException
	 */
	public void create(PinCallback callback, String algorithm,
			AlgorithmParameterSpec spec) throws ChannelException {
		// Remains 0 unless algorithm and the spec type pair up as RSA with RSAKeyGenParameterSpec or
		// EC with ECGenParameterSpec.
		int size = 0;
		if (algorithm.equals("RSA") && spec instanceof RSAKeyGenParameterSpec) {
			size = ((RSAKeyGenParameterSpec) spec).getKeysize();
		} else if (algorithm.equals("EC") && spec instanceof ECGenParameterSpec) {
			// For EC the size is the curve's field size, found by looking up the spec's curve name
			// in the BouncyCastle named-curve table; for example secp256r1 gives 256.
			X9ECParameters x9 = ECNamedCurveTable
					.getByName(((ECGenParameterSpec) spec).getName());
			ECCurve curve = x9.getCurve();
			size = curve.getFieldSize();
		}
		create(callback, algorithm, size);
	}

	/**
	 *
	 * @param callback
	 *            callback to get the PIN
	 * @apiNote RSA and EC are supported
	 * @throws ChannelException
	 */
	public void create(PinCallback callback, String algorithm, int size)
			throws ChannelException {
		try (AbstractCard.Exclusive excl = ctx.exclusive(true)) {

			// Without a PIN, nothing is verified. The callback is used when it is an
			// IgnoreSpePinCallback or when no verify-capable SPE exists; the exclusive section is
			// ended while the callback supplies the PIN and begun again before verifying.
			if (null != pin) {
				Spe spe = useSpe(pin);
				if (callback instanceof IgnoreSpePinCallback || null == spe
						|| !spe.isVerifySupported()) {
					excl.end(false);
					try (PinCallback.PinValue pv = callback.getPin()) {
						excl.begin(true);
						logger.debug("verify PIN");
						pin.verify(pv.getValue());
					}
				} else {
					logger.debug("verify PIN with SPE");
					spe.verify();
				}
			}
			byte[] type;
			byte[] capacity;
			switch (algorithm) {
			case "RSA":
				type = new byte[] { 0x10, 0x53 };
				// Two's-complement bytes of the size, so 2048 becomes {0x08, 0x00} and a size of 0
				// becomes {0x00}.
				capacity = BigInteger.valueOf(size).toByteArray();
				break;
			case "EC":
				type = new byte[] { 0x10, 0x5B };
				capacity = UnsignedInteger.toOctetString(
						BigInteger.valueOf(size), 2, true);
				break;
			// Reached only after any PIN verification has already been done.
			default:
				throw new ChannelException("Algorithm not supported.");
			}
			keyObject.getProfileKeySlot().createKeyObject(capacity, type);

		} catch (RuntimeException | ChannelException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ChannelException(ex);
		}
	}
}
