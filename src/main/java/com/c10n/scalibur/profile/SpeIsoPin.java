/*
 * IsoPin that also exposes a pinpad variant: its own methods run the ordinary IsoPin logic on the
 * original context, while getSpe returns a wrapper around a second IsoPin built on an SpeContext,
 * whose PIN commands go to the reader's secure PIN entry with the same path, reference and length
 * bounds.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;

public class SpeIsoPin extends IsoPin implements SpePin {

    Spe spePin;

    protected SpeIsoPin(ProfileContext ctx, CardPath cardPath,
            boolean isSfi, int referenceOfSfi, int minSize, int maxSize,
            byte pinId) {
        super(ctx, cardPath, isSfi, referenceOfSfi, minSize, maxSize, pinId);
        // Built from the same ctx, so both pins share its reader channel; only the routing of PIN
        // commands differs.
        SpeContext speCtx = new SpeContext(ctx, minSize, maxSize);
        this.spePin = new SpePinWrapper(
            speCtx,
            new IsoPin(speCtx, cardPath, isSfi, referenceOfSfi, minSize, maxSize, pinId));
    }

    @Override
    public void verify(char[] pin) throws ChannelException{
            super.verify(pin);
    }

    @Override
    public void change(char[] oldPin, char[] newPin) throws ChannelException {
        super.change(oldPin, newPin);
    }

    @Override
    public void reset(char[] pin) throws ChannelException {
        super.reset(pin);
    }

    @Override
    public void unblock() throws ChannelException {
        super.unblock();
    }

    @Override
    public int readRetryCounter() throws ChannelException {
        return super.readRetryCounter();
    }

    @Override
    public int getMinSize() {
        return super.getMinSize();
    }

    @Override
    public int getMaxSize() {
        return super.getMaxSize();
    }

    @Override
    public Spe getSpe() {
        return this.spePin;
    }
}
