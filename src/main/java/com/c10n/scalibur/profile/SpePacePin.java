/*
 * PacePin that also offers a pinpad variant: getSpe returns a wrapper around a second PacePin on
 * an SpeContext with the same path, type and length bounds, while the inherited methods keep using
 * the original context.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.PacePinType;

public class SpePacePin extends PacePin implements SpePin {

    PaceSpe spePin;

    public SpePacePin(ProfileContext ctx, CardPath cardPath, PacePinType type,
            int minSize, int maxSize) {
        super(ctx, cardPath, type, minSize, maxSize);
        SpeContext speCtx = new SpeContext(ctx, minSize, maxSize);
        this.spePin = new SpePacePinWrapper(
            speCtx,
            new PacePin(speCtx, cardPath, type, minSize, maxSize),
            cardPath);
    }

    @Override
   public PaceSpe getSpe() {
        return this.spePin;
    }
}
