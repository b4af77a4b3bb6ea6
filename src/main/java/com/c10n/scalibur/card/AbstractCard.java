package com.c10n.scalibur.card;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for card objects: it holds the reader, connects the profile's card and hands out exclusive
 * channels.
 */
public abstract class AbstractCard implements CardRealization {
	final Logger logger = LoggerFactory.getLogger(AbstractCard.class);
	
	boolean useSpe = true;

	CardTerminal terminal = null;

	public void setUseSpe(boolean useSpe) {
		this.useSpe = useSpe;
	}
	
	@Override
	public boolean isUseSpe() {
		return useSpe;
	}
	
	@Override
	public CardTerminal getReader() {
		return terminal;
	}

	@Override
	public void setReader(CardTerminal terminal) throws ChannelException {
		// Terminals from the JDK's built-in smartcardio provider are refused with an Error, not a
		// checked exception.
		if( terminal.getClass().getPackage().getName().equals("sun.security.smartcardio") ) {
			throw new Error("Do NOT use javax.smartcardio.CardTerminal! See the SCalibur manual for details.");
		}
		this.terminal = terminal;
		try {
			// Connects at once, replacing any card the profile already holds.
			connect();
		} catch (CardException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Drops the profile's current card, then connects with any protocol ("*"). A failed disconnect
	 * is only logged, so the new connection still goes ahead.
	 */
	protected void connect() throws CardException {
		javax.smartcardio.Card card = getProfile().getCard();
		try {
			SCalibur.disconnectCard(card);
		} catch( CardException e){
			logger.warn("can't disconnect card!", e);
		}
		card = terminal.connect("*");
		getProfile().setCard(card);
	}

	/**
	 * A reset is done as a full reconnect.
	 */
	protected void reset() throws CardException {
		connect();
	}


	/**
	 * Exclusive channel wrapper.
	 */
	@SuppressWarnings("hiding")
	public class Exclusive implements AutoCloseable {

		/**
		 * Channel open flag.
		 */
		boolean begin = false;
	
		/**
		 * Reset card on channel end
		 */
		boolean reset = true;


		/**
		 * Begin exclusive channel.
		 * @throws ChannelException Thrown if no channel can be established.
		 */
		public Exclusive(boolean reset) throws ChannelException {
			begin(reset);
		}
		
		
		/**
		 * Check if channel is open.
		 * @return True if channel is open, else False.
		 */
		public boolean isTransactionOpen() {
			return begin;
		}


		/**
		 * Begin exclusive channel.
		 * If a channel is already open it will be closed and restarted. 
		 * @throws ChannelException Thrown if no channel can be established.
		 */
		public void begin(boolean reset) throws ChannelException {
			// Reopening ends the old channel first, which resets the card if the old reset flag
			// was set.
			if (isTransactionOpen())
				end();
			this.reset = reset;
			try {
				if (null == getProfile().getCard())
					connect();
				getProfile().getCard().beginExclusive();
				getProfile().fallback();
				begin = true;
				logger.debug("Begin Exclusive");
			} catch (CardException e) {
				throw new ChannelException(e);
			}
		}


		/**
		 * End exclusive channel.
		 * @throws ChannelException Thrown if no channel can be established.
		 */
		public void end() throws ChannelException {
			getProfile().fallback();
			try {
				// With reset, the card is reconnected and endExclusive is not called. If either
				// throws, begin stays true.
				if (reset)
					AbstractCard.this.reset();
				else {
					getProfile().getCard().endExclusive();
					logger.debug("End Exclusive");
				}
				begin = false;
			} catch (CardException e) {
				throw new ChannelException(e);
			}
		}


		/**
		 * End exclusive channel.
		 * @throws ChannelException Thrown if no channel can be established.
		 */
		public void end(boolean reset) throws ChannelException {
			this.reset = reset;
			end();
		}

		/**
		 * Try-with-resources ends the channel using the reset flag set last.
		 */
		@Override
		public void close() throws ChannelException {
			end();
		}
	}
	
	public Exclusive exclusive(boolean reset) throws ChannelException {
		return new Exclusive(reset);
	}
}
