/*
 * Base for card profiles that owns the reader channel and the Commands built on it, plus the
 * current card path and a one-shot cancel flag. Each transmit on the channel first checks the
 * flag, so cancel() from another thread aborts the next APDU with CanceledException. setCard swaps
 * the card and calls fallback, which forgets the path, drops secure messaging and clears the flag.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.CanceledException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.ReaderChannel;

import javax.smartcardio.Card;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Profile implements CardPathCtx {

    final Logger logger = LoggerFactory.getLogger(Profile.class);

    /**
     * volatile so a cancel() made on another thread is seen by the thread that is transmitting.
     */
    volatile boolean cancel = false;

    ReaderChannel readerChannel;
    Commands cmds;

    CardPath currentCardPath;

    public Profile() {
        readerChannel = new ReaderChannel() {
            @Override
            public ResponseAPDU transmit(CommandAPDU cApdu)
                throws ChannelException {
                if (Profile.this.cancel) {
                    // Cleared before throwing, so one cancel aborts exactly one APDU and later
                    // commands run normally.
                    Profile.this.cancel = false;
                    throw new CanceledException();
                }
                try {
                    return super.transmit(cApdu);
                } catch (ChannelException e) {
                    Profile.this.logger.debug("transmit exception", e);
                    throw e;
                }
            }
        };
        cmds = new Commands(readerChannel);
        currentCardPath = null;
    }

    @Override
    public Commands getCommands() {
        return cmds;
    }

    @Override
    public void setCommands(Commands cmds) {
        this.cmds = cmds;
    }

    @Override
    public ReaderChannel getReaderChannel() {
        return readerChannel;
    }
    
    public abstract boolean isInstance();

    public void cancel() {
        cancel = true;
    }

    public void setCard(Card card) {
        readerChannel.setCard(card);
        fallback();
    }

    public Card getCard() {
        return readerChannel.getCard();
    }

    @Override
    public CardPath getCurrentCardPath() {
        return currentCardPath;
    }

    @Override
    public void setCurrentCardPath(CardPath currentCardPath) {
        this.currentCardPath = currentCardPath;
    }

    public void fallback() {
        currentCardPath = null;
        // After this, commands are sent without secure messaging and no path counts as selected.
        cmds.setSecureMessaging(null);
        cancel = false;
    }

    public ResponseAPDU transmit(CommandAPDU capdu) throws ChannelException {
        // Goes through cmds, which setCommands may have replaced, rather than straight to
        // readerChannel.
        return cmds.transmit(capdu);
    }

}
