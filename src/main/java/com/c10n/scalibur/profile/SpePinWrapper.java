/*
 * Implements Spe by forwarding verify, change and reset to a wrapped Pin, passing shared empty
 * char arrays in place of PIN data. The support checks ask the SpeContext's reader channel for
 * direct verify or modify ability and yield false if that query throws.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpePinWrapper implements Spe {

	final Logger logger = LoggerFactory.getLogger(SpePinWrapper.class);

	SpeContext ctx;

	Pin pin;

	final static char[] emptyCharArray = new char[0];

	public SpePinWrapper(SpeContext ctx, Pin pin) {
		this.ctx = ctx;
		this.pin = pin;
	}

	@Override
	public void verify() throws ChannelException {
		pin.verify(emptyCharArray);
	}

	@Override
	public void change() throws ChannelException {
		pin.change(emptyCharArray, emptyCharArray);
	}

	@Override
	public void reset() throws ChannelException {
		pin.reset(emptyCharArray);
	}

	@Override
	public boolean isVerifySupported() {
		try {
			return ctx.getReaderChannel().hasVerifyPinDirect();
		} catch (Exception e) {
			logger.debug("exception caught", e);
			return false;
		}
	}

	@Override
	public boolean isChangeSupported() {
		try {
			return ctx.getReaderChannel().hasModifyPinDirect();
		} catch (Exception e) {
			logger.debug("exception caught", e);
			return false;
		}
	}

	@Override
	public boolean isResetSupported() {
		// Reset reports the same modify-PIN capability that change does.
		try {
			return ctx.getReaderChannel().hasModifyPinDirect();
		} catch (Exception e) {
			logger.debug("exception caught", e);
			return false;
		}
	}
}
