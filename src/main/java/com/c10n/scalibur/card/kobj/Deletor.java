/*
 * Deletes the key object in a card key slot. Inside one exclusive section it first verifies the
 * PIN when one is set, either through the callback or through a verify-capable SPE, and then calls
 * delete on the key slot.
 */
package com.c10n.scalibur.card.kobj;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.pin.IgnoreSpePinCallback;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A key-object delete.
 */
public class Deletor extends KeyObjectOperation {
    
    final Logger logger = LoggerFactory.getLogger(Deletor.class);
    
    protected Deletor(AbstractCard card, Pin pin, AbstractKeyObject ko) {
        super(card, pin, ko);
    }
    
    /**
     * To delete a key-object on a card...
     *
     * @param callback callback to get the PIN
     * @throws ChannelException
     */
    public void delete(PinCallback callback) throws ChannelException {
        try (AbstractCard.Exclusive excl = ctx.exclusive(true)) {
            if (null != pin) {
                Spe spe = useSpe(pin);
                if (callback instanceof IgnoreSpePinCallback || null == spe || !spe.isVerifySupported()) {
                    // The exclusive section is ended while the callback supplies the PIN and begun
                    // again before verifying; the PIN value is closed after verify returns.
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
            keyObject.getProfileKeySlot().delete();
        } catch (RuntimeException | ChannelException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ChannelException(ex);
        }
        
    }
}
