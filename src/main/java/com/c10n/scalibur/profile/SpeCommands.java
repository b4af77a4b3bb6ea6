/*
 * Commands variant that hands PIN commands to the reader's secure PIN entry: verify, both
 * changeReferenceData forms and resetRetryCounter set a mode for the length of the call, and
 * transmit uses that mode to send the APDU through the reader channel's direct verify or modify
 * function with the configured PIN length bounds. Outside those calls the mode is TRANSPARENT and
 * transmit behaves like the inherited one.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.ReaderChannel;
import com.c10n.scalibur.protocol.Channel;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SpeCommands extends Commands {

    ReaderChannel readerChannel;
    /**
     * Instance state read by transmit; it is set only inside the PIN methods below and put back in
     * each finally, so an exception cannot leave later commands routed to the pinpad.
     */
    Mode mode = Mode.TRANSPARENT;
    int minPinLength, maxPinLength;

    public SpeCommands(Channel channel, ReaderChannel readerChannel, int minPinLength, int maxPinLength) {
        super(channel);
        this.readerChannel = readerChannel;
        this.minPinLength = minPinLength;
        this.maxPinLength = maxPinLength;
    }

    public ReaderChannel getReaderChannel() {
        return readerChannel;
    }

    /*package*/enum Mode {
        TRANSPARENT, VERIFY, MODIFY;
    }

    @Override
    public byte[] verify(boolean isSfi, int referenceOfSfi, byte[] data)
        throws ChannelException {
        try {
            // While the mode is set, any transmit reached from super.verify goes to
            // verifyPinDirect rather than the plain channel.
            mode = Mode.VERIFY;
            return super.verify(isSfi, referenceOfSfi, data);
        } finally{
            mode = Mode.TRANSPARENT;
        }
    }

    @Override
    public byte[] changeReferenceData(
        boolean isSfi,
            int referenceOfSfi,
            byte[] oldData,
            byte[] newData)
        throws ChannelException {
        try {
            mode = Mode.MODIFY;
            return super.changeReferenceData(
                    isSfi,
                    referenceOfSfi,
                    oldData,
                    newData);
        } finally{
            mode = Mode.TRANSPARENT;
        }
    }

    @Override
    public byte[] changeReferenceData(
        boolean isSfi,
            int referenceOfSfi,
            byte[] newData)
        throws ChannelException {
        try {
            mode = Mode.MODIFY;
            return super.changeReferenceData(
                    isSfi,
                    referenceOfSfi,
                    newData);
        } finally{
            mode = Mode.TRANSPARENT;
        }
    }

    @Override
    public byte[] resetRetryCounter(
        boolean isSfi,
            int referenceOfSfi,
            byte[] data)
        throws ChannelException {
        try {
            // resetRetryCounter is treated as a modify operation, so it uses modifyPinDirect like
            // the change commands.
            mode = Mode.MODIFY;
            return super.resetRetryCounter(
                    isSfi,
                    referenceOfSfi,
                    data);
        } finally{
            mode = Mode.TRANSPARENT;
        }
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU capdu) throws ChannelException {
        try {
            switch (mode) {
                case VERIFY:
                    // The min and max lengths are handed to the reader along with the command for
                    // its own PIN entry.
                    return readerChannel.verifyPinDirect(
                            capdu,
                            minPinLength,
                            maxPinLength);
                case MODIFY:
                    return readerChannel.modifyPinDirect(
                            capdu,
                            minPinLength,
                            maxPinLength);
                case TRANSPARENT:
                default:
                    return super.transmit(capdu);
            }
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }
}
