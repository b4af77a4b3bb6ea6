/*
 * Implements Pin for an ISO 7816 reference identified by authId and local under a card path.
 * Secrets are encoded as UTF-8 into a buffer of exactly maxSize bytes pre-filled with the padding
 * byte, sent with verify or change reference data after selecting the path, and wiped with zeros
 * in a finally block. Card status words carrying a retry count become WrongPinException or
 * PinBlockedException; retriesFromException is also reused by IsoFingerprint.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ApduException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.InvalidPinException;
import com.c10n.scalibur.PinBlockedException;
import com.c10n.scalibur.WrongPinException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pin class that represents a TLV - Pin.
 * That is verify, change (reset) and unblock which
 * all uses native ISO 7816 types, commands and semantics.
 *
 */
public class IsoPin implements Pin {
	final Logger logger = LoggerFactory.getLogger(IsoPin.class);
	
	ProfileContext ctx;
	CardPath path;
	boolean local; 
	int authId;
	int minSize;
	int maxSize;
	byte paddingChar;
	
	
	static final Charset encoderCharset = Charset.forName("UTF-8");

	/**
	 * Pin class that represents a TLV - Pin.
	 * That is verify, change (reset) and unblock which
	 * all uses native ISO 7816 types, commands and semantics.
	 *   
	 * @param ctx
	 * @param path
	 * @param local
	 * @param authId
	 * @param minSize
	 * @param maxSize
	 * @param paddingChar
	 */
	public IsoPin(ProfileContext ctx, CardPath path, boolean local, int authId, int minSize, int maxSize, byte paddingChar) {
		super();
		this.ctx = ctx;
		this.path = path;
		this.local = local;
		this.authId = authId;
		this.minSize= minSize;
		this.maxSize= maxSize;
		this.paddingChar = paddingChar;
	}
	
	/**
	 * The length of out is the limit: e.g. with 8 bytes and pin 1234 the result is four UTF-8
	 * bytes followed by four padding bytes; more than 8 encoded bytes throws.
	 */
	void encodePin(char[] pin, byte[] out) throws InvalidPinException {
		CharsetEncoder encoder = encoderCharset.newEncoder();
		Arrays.fill(out, paddingChar);
		ByteBuffer ob = ByteBuffer.wrap(out);
		CoderResult cr =  encoder.encode(CharBuffer.wrap(pin),ob , true);
		if (cr.isOverflow()) throw new InvalidPinException("pin is too long");
		// The flush step is checked too, since a charset may emit final bytes there.
		cr = encoder.flush(ob);
		if (cr.isOverflow()) throw new InvalidPinException("pin is too long");
	}

	static int retriesFromException(ApduException e) throws ApduException {
		int sw = e.getResponse().getSW();
		// 0x6983 and 0x63C0 both mean no retries left; 63Cx gives x, e.g. 0x63C2 returns 2; any
		// other status is rethrown.
		if (0x6983 == sw) return 0;
		else if (0x63c0 == (sw & 0xfff0)) {
			if (0x63c0 == sw) return 0;
			else return sw & 0xf;
		}
		else throw e;
	}

	
	
	static void convertException(ApduException e) throws ChannelException {
		int retries = IsoPin.retriesFromException(e);
		if (0 < retries) throw new  WrongPinException(e, retries);
		else throw new  PinBlockedException(e);

	}
	
	@Override
	public void verify(char[] pin) throws ChannelException {
		Commands cmds = ctx.getCommands();
		byte[] data = null;
		try {
			data = new byte[maxSize];		
			// Encoding comes before the select, so an overlong pin fails without sending anything
			// to the card.
			encodePin(pin, data);
			path.select();
			try {
				cmds.verify(local, authId, data);
			} catch (ApduException e) {
				convertException(e);
			}
		}
		finally {
			// Wipes the encoded pin even when encoding or the card command fails; the null check
			// covers a failure before the array exists.
			if (null != data) Arrays.fill(data, (byte) 0);
		}
	}

	@Override
	public void change(char[] oldPin, char[] newPin) throws ChannelException{
		byte[] oldData = null;
		byte[] newData = null;
		try {
			Commands cmds = ctx.getCommands();
			oldData = new byte[maxSize];
			encodePin(oldPin, oldData);
			newData = new byte[maxSize];
			encodePin(newPin, newData);
			path.select();
			// Old and new values go in one command, each padded to maxSize.
			cmds.changeReferenceData(local, authId, oldData , newData);
		} catch (ApduException e) {
			convertException(e);
		}
		finally {
			if (null != oldData) Arrays.fill(oldData, (byte) 0);
			if (null != newData) Arrays.fill(newData, (byte) 0);
		}
	}
	
	@Override
	public void reset(char[] pin) throws ChannelException {
		byte[] data = null;
		try {
			Commands cmds = ctx.getCommands();
			data = new byte[maxSize];
			encodePin(pin, data);
			path.select();
			cmds.changeReferenceData(local, authId, data);
		} catch (ApduException e) {
			convertException(e);
		}
		finally {
			if (null != data) Arrays.fill(data, (byte) 0);
		}
	}
	
	@Override
	public void unblock() throws ChannelException {
		Commands cmds = ctx.getCommands();
		path.select();
		// Sent without data; card errors here are not mapped to pin exceptions.
		cmds.resetRetryCounter(local, authId, null);
	}

	@Override
	public int readRetryCounter() throws ChannelException {
		Commands cmds = ctx.getCommands();
		path.select();
		try {
			// An empty verify only asks for the status; success is reported as an error, while the
			// count is read from the exception's status word.
			cmds.verify(local, authId, null);
			throw new ChannelException("unexpected error");
		} catch (ApduException e) {
			return IsoPin.retriesFromException(e);
		}
	}

	@Override
	public int getMinSize() {
		return minSize;
	}

	@Override
	public int getMaxSize() {
		return maxSize;
	}
	
	
}
