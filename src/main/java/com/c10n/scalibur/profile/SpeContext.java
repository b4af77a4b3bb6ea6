/*
 * ProfileContext that wraps another context's Commands in SpeCommands with given PIN length
 * bounds, so objects built on it send their PIN commands through the reader's secure PIN entry
 * while sharing the original reader channel.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.Commands;
import com.c10n.scalibur.ReaderChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeContext implements ProfileContext {

    final Logger logger = LoggerFactory.getLogger(SpeContext.class);

    SpeCommands speCommands;

    public SpeContext(ProfileContext ctx, int minPinLength, int maxPinLength) {
        this.speCommands = new SpeCommands(
            ctx.getCommands(),
            ctx.getReaderChannel(),
            minPinLength,
            maxPinLength);
    }  

    @Override
    public Commands getCommands() {
        return speCommands;
    }

    @Override
    public ReaderChannel getReaderChannel() {
        return speCommands.getReaderChannel();
    }

    @Override
    public void setCommands(Commands cmds){
        // The wrapped SpeCommands is fixed at construction; any attempt to replace it throws
        // IllegalArgumentException.
        throw new IllegalArgumentException(
            "setting Commands is not supported for SpeContext");
    }
}
