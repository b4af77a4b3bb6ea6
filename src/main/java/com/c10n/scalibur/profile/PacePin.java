/*
 * Handles a PIN that is checked by running PACE rather than a plain VERIFY: verify builds a
 * throwaway ECard that shares the profile's Commands, loads the PIN as PACE credentials, selects
 * the path and runs software PACE. Reset and unblock instead send RESET RETRY COUNTER for the PIN
 * reference after selecting the path, and the retry count is read from the exception raised by a
 * PACE run with a null PIN.
 */
package com.c10n.scalibur.profile;

import com.c10n.asn1.ASN1Exception;
import com.c10n.scalibur.ApduException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.DetermineRetriesException;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.PacePinType;
import com.c10n.scalibur.PinException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.smartcardio.CardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacePin implements Pin {

    final Logger logger = LoggerFactory.getLogger(PacePin.class);

    ProfileContext ctx;
    CardPath path;
    PacePinType type;
    int minSize, maxSize;

    static final Charset UTF8 = Charset.forName("UTF-8");

    public PacePin(ProfileContext ctx, CardPath path, PacePinType type, int minSize, int maxSize) {
        this.ctx = ctx;
        this.path = path;
        this.type = type;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    /*package*/ PacePinType getPinType() {
        return type;
    }

    @Override
    public void verify(final char[] pin) throws ChannelException {
        try {
            new ECard() {
                void verifyEIDPIN()
                        throws IOException, ASN1Exception, ChannelException, CardException, GeneralSecurityException {
                    // The ECard is given the profile's Commands, so the PACE exchange uses the
                    // same channel object as the rest of the profile.
                    this.setCommands(PacePin.this.ctx.getCommands());
                    setPACECredentials(PacePin.this.type, pin);
                    PacePin.this.path.select();
                    initializeSoftwarePACE();
                    this.pACE.doPACE();
                }
            }.verifyEIDPIN();
        } catch (IOException | ASN1Exception | CardException | GeneralSecurityException  e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void change(char[] oldPin, char[] newPin) throws ChannelException {
        // the new PIN is set by a retry counter reset after verifying the old one
        verify(oldPin);
        // reset uses the fixed PIN reference, not this.type, so the new value always goes to
        // PacePinType.PIN.
        reset(newPin);
    }

    static byte[] encode(char[] pin) {
        ByteBuffer buf = null;
        try {
            buf = UTF8.encode(CharBuffer.wrap(pin));
            // Copies exactly limit() bytes, since the encoder's backing array can be longer than
            // the encoded data; "ä" gives two bytes, 0xC3 0xA4.
            byte[] data = new byte[buf.limit()];
            buf.get(data);
            return data;
        } finally {
            if (null != buf && buf.hasArray()) {
                // Wipes the encoder's buffer so only the returned copy holds the PIN bytes; the
                // caller must clear that copy, as reset does.
                Arrays.fill(buf.array(), (byte) 0);
            }
        }       
    }

    @Override
    public void reset(char[] pin) throws ChannelException {
        Commands cmds = ctx.getCommands();

        path.select();
        byte[] encoded = null;
        try{
            encoded = encode(pin);
            cmds.resetRetryCounter(
                false,
                PacePinType.PIN.value,
                encoded);
        } catch(ApduException e){
            // Card error answers are reported as PinException; other channel failures propagate as
            // they are.
            throw new PinException(e);
        } finally{
            if(null != encoded){
                Arrays.fill(encoded, (byte)0);
            }
        }
    }

    @Override
    public void unblock() throws ChannelException {
        Commands cmds = ctx.getCommands();

        path.select();
        // Same command as reset but with null data, so no new PIN bytes are sent.
        cmds.resetRetryCounter(
                false,
                PacePinType.PIN.value,
                null);       
    }

    @Override
    public int readRetryCounter() throws ChannelException {
        try {
            // A null PIN is expected to end in DetermineRetriesException carrying the remaining
            // tries; if verify instead returns normally, that is reported as an error.
            verify(null);
            throw new ChannelException("unexpected error");
        }  catch (DetermineRetriesException e) {
            return e.retries;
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
