package com.c10n.scalibur;

import com.c10n.scalibur.protocol.Channel;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

        /* While allocating a heavy-weight resource during application
        * initialisation slows down startup and might block operation of the
        * application, this class helps to shorten application load times as it
        * postpones the obtainment of the ReaderChannel until the first access.
        */
        public class DelayedReaderChannel implements Channel {
        
        private CardTerminal terminal;
        private Card card = null;
        private ReaderChannel channel = null;
        
        public DelayedReaderChannel(CardTerminal terminal) {
                this.terminal = terminal;
        }
        
        /**
         * Connects on the first call, with any protocol ("*"), and takes exclusive access. Later
         * calls return the same channel until close.
         */
        public ReaderChannel getReaderChannel() throws ChannelException{
                if (null == channel) {
                        try {
                                card = terminal.connect("*");
                                card.beginExclusive();
                                channel = new ReaderChannel(card);
                        } catch (CardException ex) {
                                throw new ChannelException(ex);
                        }
                }
                return channel;
        }
        
        @Override
        public ResponseAPDU transmit(CommandAPDU capdu) throws ChannelException {
                return getReaderChannel().transmit(capdu);
        }

        @Override
        public void close() throws ChannelException {
                // The reader channel is closed before the card is disconnected. After close, the
                // next transmit connects again.
                if (null != channel) {
                        channel.close();
                        channel = null;
                }
                try {
                        SCalibur.disconnectCard(card);
                } catch (CardException ex) {
                        throw new ChannelException(ex);
                }
                // Only reached when the disconnect did not throw.
                card = null;
        }
        
}
