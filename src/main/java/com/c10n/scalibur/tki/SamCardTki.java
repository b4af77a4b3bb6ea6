package com.c10n.scalibur.tki;

import com.c10n.scalibur.card.pin.PinCallback;

/**
 * Base class for Terminal Keys which are generated on, or secured by a SAM Card.
 *
 * It holds an optional signature credential callback.
 */
public abstract class SamCardTki extends AbstractTerminalKey {

    /**
     * This is null until setSignatureCredentialCallback is called. Subclasses must allow for that.
     */
    protected PinCallback signCred;

    protected SamCardTki () {

    }
    /**
     * Set a callback which acts like a PIN-Pad device.
     *
     * The callback is queried for a signature credential.
     *
     * @param signatureCredentialCallback used for signature credential callback
     */
    public void setSignatureCredentialCallback(final PinCallback signatureCredentialCallback) {
        // The callback is stored as given, and a null value is accepted.
        this.signCred = signatureCredentialCallback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareSigning() throws TkiException{
        // binding a signature credential is not mandatory for SamCard-TKI.
        super.prepareSigning();
    }

}
