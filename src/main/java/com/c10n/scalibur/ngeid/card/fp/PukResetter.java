package com.c10n.scalibur.ngeid.card.fp;

import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.fp.FingerprintCallback;
import com.c10n.scalibur.card.fp.FingerprintOperation;
import com.c10n.scalibur.card.pin.IgnoreSpePinCallback;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.ngeid.profile.Fingerprint;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

/**
 * This class wraps a base fingerprint and a puk to provide an operation
 * to reset the reference minutiae of the  fingerprint protected by the 
 * puk.
 */
public class PukResetter extends FingerprintOperation {
	Pin puk;
	Fingerprint base;

	
	protected PukResetter(AbstractCard card, Fingerprint base, Pin puk) {
		super(card,base);
		this.puk = puk;		
		this.base = base;
	}
	

	/**
	 * Reset the underlying base fingerprint. Which means that its 
	 * reference minutiae will be replaced by the minutiae gathered
	 * during this process.
	 * @param callback
	 * @param pinCallback
	 * @throws SCaliburException
	 */
	public void reset(FingerprintCallback callback, PinCallback pinCallback ) throws SCaliburException {
		// Exclusive access is dropped while the callbacks wait on the user and is taken again only
		// for the verify and reset commands.
		try (AbstractCard.Exclusive excl = ctx.exclusive(false)) {
			Spe spe = useSpe(puk);
			// The PUK is taken through the host callback when secure PIN entry is declined by the
			// callback, missing, or unable to verify.
			if ((pinCallback instanceof IgnoreSpePinCallback) || null == spe || !spe.isVerifySupported()) { 
				excl.end();
				try (FingerprintCallback.Minutiae minutiae = callback.getMinutiae(); PinCallback.PinValue pin = pinCallback.getPin()) {
					excl.begin(true);
					// The verify and reset both run inside the same renewed exclusive hold, so no
					// other command can reach the card between them.
					puk.verify(pin.getValue());
					base.reset(minutiae.getValue());
				}
			}
			else { 
				excl.end();
				try (FingerprintCallback.Minutiae minutiae = callback.getMinutiae();) {
					excl.begin(true);
					// The reader's secure PIN entry verifies the PUK, so no PUK value passes
					// through this code.
					spe.verify();
					base.reset(minutiae.getValue());
				}     
		    }
		}
		catch (SCaliburException e) {throw e;}
		catch (RuntimeException e) {throw e;}
		catch (Exception e) { throw new SCaliburException(e);}
	}

}
