/*
 * Verifies a user PIN against one PKCS#15 authentication object on a token. It encodes the PIN as
 * US-ASCII, pads it with 0xFF bytes when the object's flags ask for padding, selects the token's
 * application and sends a verify command. The encoded bytes are zeroed afterwards, even when a
 * step throws.
 */
package com.c10n.scalibur;

import com.c10n.asn1.pkcs15.AuthenticationObject;
import com.c10n.asn1.pkcs15.AuthenticationObject_PinAttributes;
import com.c10n.asn1.pkcs15.PinFlags;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;

import javax.smartcardio.CardException;

public class AuthenticationInfo {
	protected int stag;
	protected AuthenticationObject authObj;
	protected Token token;
	
	protected AuthenticationInfo(Token token, int stag, AuthenticationObject authObj) {
		this.token = token;
		this.stag = stag;
		this.authObj = authObj;
	}
	
	public int getAuthId() {
		// Uses only the first byte of the authId value and ignores any further bytes.
		return authObj.classAttributes.authId.getValue()[0];
	}
	
	public void verify(char[] pin) throws PKCS15Exception, ChannelException, CardException
	{
		byte[] pinBytes = null;
		CharsetEncoder encoder = Charset.forName("US-ASCII").newEncoder();

		try {
			// Throws ClassCastException if the object is not a PIN authentication object.
			AuthenticationObject_PinAttributes authObj = (AuthenticationObject_PinAttributes)this.authObj;
			PinFlags pinFlags = authObj.typeAttributes.pinFlags;

			//check padding
			if(pinFlags.getBit(PinFlags.Bits.needs_padding.value))
			{
				//apply padding
				pinBytes = new byte[authObj.typeAttributes.storedLength.getBigInteger().intValue()];
				Arrays.fill(pinBytes, (byte)0xff);
			}
			else
			{
				pinBytes = new byte[pin.length];
			}
			// a PIN longer than the stored length overflows and is refused, not cut short
			if(!encoder.encode(CharBuffer.wrap(pin), ByteBuffer.wrap(pinBytes), true).isUnderflow())
				throw new PKCS15Exception("Unable to encode PIN");

			// The application is selected first so that the verify command is sent to it.
			token.selectApplication();			
			token.cmds.verify(false, getAuthId(), pinBytes);
		}
		finally {
			//cleanup temporary data
			if(pinBytes != null)
				Arrays.fill(pinBytes, (byte)0x00);
		}
	}
}
