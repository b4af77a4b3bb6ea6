/*
 * Adapts a PacePin to the PaceSpe operations by establishing PACE on the reader channel of the
 * shared SpeContext with the PIN's type value. The verify methods select the card path first.
 * Change runs PACE and then resets the wrapped pin with an empty array, and reset only does the
 * latter. The support checks query the reader channel and report false if the query throws.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.ReaderChannel;

import java.io.IOException;
import java.util.Arrays;

import javax.smartcardio.CardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpePacePinWrapper implements PaceSpe {

	final Logger logger = LoggerFactory.getLogger(SpePacePinWrapper.class);

	SpeContext ctx;

	PacePin pin;

	CardPath path;

	final static char[] emptyCharArray = new char[0];
	
	final static byte[] emptyByteArray = new byte[0];

	public SpePacePinWrapper(SpeContext ctx, PacePin pin, CardPath path) {
		this.ctx = ctx;
		this.pin = pin;
		this.path = path;
	}

	@Override
	public void verify(char[] pin) throws ChannelException {
		// Declared outside the try so the finally block can wipe the encoded PIN; it stays null if
		// select, getReaderChannel or encode throws first, and then nothing is cleared.
		byte[] encoded = null;
		try {
			path.select();
			final ReaderChannel channel = ctx.getReaderChannel();

			encoded = PacePin.encode(pin);
			// The PIN-type value and the encoded PIN go in, and the two remaining data arguments
			// get empty arrays, not the nulls the parameterless verify passes.
			channel.establishPACEChannel(this.pin.getPinType().value, emptyByteArray, encoded, emptyByteArray);
		} catch (IOException | CardException e) {
			throw new ChannelException(e);
		} finally {
			if (null != encoded) {
				Arrays.fill(encoded, (byte) 0);
			}
		}
	}
	
	@Override
	public void verify() throws ChannelException {
		try {
			path.select();
			final ReaderChannel channel = ctx.getReaderChannel();
			// Same PACE call as verify(char[]), but every data argument is null.
			channel.establishPACEChannel(this.pin.getPinType().value, null, null, null);
		} catch (IOException | CardException e) {
			throw new ChannelException(e);
		}
	}

	@Override
	public void change() throws ChannelException {
		try {
			final ReaderChannel channel = ctx.getReaderChannel();
			channel.establishPACEChannel(this.pin.getPinType().value, null, null, null);
			// Reached only when establishPACEChannel returns normally; any IOException or
			// CardException skips the reset and surfaces as ChannelException.
			this.pin.reset(emptyCharArray);
			
		} catch (IOException | CardException e) {
			throw new ChannelException(e);
		}
	}

	@Override
	public void reset() throws ChannelException {
		this.pin.reset(emptyCharArray);
	}
	
	@Override
	public boolean isVerifySupported() {
		try {
			return ctx.getReaderChannel().hasReaderPaceCapability(6);
		} catch (Exception e) {
			logger.debug("exception caught", e);
			return false;
		}
	}

	@Override
	public boolean isChangeSupported() {
		try {
			// Change and reset both need the PACE capability that isVerifySupported checks, plus
			// direct PIN modification.
			if (!isVerifySupported()) {
				return false;
			}
			return ctx.getReaderChannel().hasModifyPinDirect();
		} catch (Exception e) {
			logger.debug("exception caught", e);
			return false;
		}
	}

	@Override
	public boolean isResetSupported() {
		try {
			if (!isVerifySupported()) {
				return false;
			}
			return ctx.getReaderChannel().hasModifyPinDirect();
		} catch (Exception e) {
			logger.debug("exception caught", e);
			return false;
		}
	}
}
