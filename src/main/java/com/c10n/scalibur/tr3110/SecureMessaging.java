/*
 * Wraps a Channel so each command APDU is encrypted and MACed, and each response is checked and
 * decrypted, using AES or 3DES session keys. transmit() runs protectAPDU, sends the result on the
 * channel given to setChannel, then runs unprotectAPDU. Both steps raise the shared counter ssc
 * before use, so starting from zero the first command uses 1 and its response uses 2. The counter,
 * widened to one block, seeds every MAC and, for AES, yields the CBC IV, so commands and responses
 * must stay strictly paired. close() zeroes both keys and closes the channel.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.parser.TLVObject;
import com.c10n.scalibur.ApduException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.SMChannel;
import com.c10n.scalibur.protocol.Channel;
import com.c10n.utilities.coder.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureMessaging implements SMChannel {
    final Logger logger = LoggerFactory.getLogger(SecureMessaging.class);


    private CipherAlgorithm cipherAlgorithm;

    /**
     * Starts at zero, is never reset, and grows by one on every protect and every unprotect call.
     */
    private BigInteger ssc;

    /**
     * Stored as passed, not copied, so close() also wipes the caller's arrays.
     */
    private byte[] macKey;
    private byte[] encKey;

    private Channel channel;
    /**
     * Every MAC is cut to 8 bytes for both algorithms, and a response's 0x8E object must have
     * exactly this length.
     */
    public final int macSize;
    public final int blockSize;

    /**
     * One block holding 0x80 followed by zeros; updateWithPadding feeds its first paddingLen
     * bytes.
     */
    public final byte[] padding;

    /**
     * Feeds data to a MAC whose state already holds the counter block; each updateWithPadding call
     * is padded on its own to a block boundary.
     */
    protected static abstract class MACAdapter {
        public abstract void updateWithPadding(byte[] data, int offset, int count);

        public void updateWithPadding(byte[] data) {
            updateWithPadding(data, 0, data.length);
        }

        public abstract byte[] doFinal() throws ShortBufferException, IllegalStateException;
    }

    enum CipherAlgorithm {AES, TRIPPLEDES}


    /**
     * The name serves both as the key algorithm and as the transformation prefix, as in
     * "AES/CBC/ISO7816-4Padding".
     */
    public String getCipher() {

        switch (cipherAlgorithm) {
            case TRIPPLEDES:
                return "DESede";
            case AES:
                return "AES";
        }
        return null;
    }

    /**
     * blockSize follows the cipher, 8 for 3DES and 16 for AES, and sets the padding length, the
     * counter block length and the CBC block.
     */
    public SecureMessaging(byte[] encKey, byte[] macKey, CipherAlgorithm algorithm) {
        cipherAlgorithm = algorithm;
        switch (cipherAlgorithm) {
            case TRIPPLEDES:
                blockSize = 8;
                break;
            case AES:
                blockSize = 16;
                break;
            default:
                throw new InvalidParameterException("Algorithm not supported");
        }

        macSize = 8;
        padding = new byte[blockSize];
        padding[0] = (byte) 0x80;

        ssc = BigInteger.ZERO;

        this.macKey = macKey;
        this.encKey = encKey;
    }


    protected MACAdapter newMAC() throws GeneralSecurityException {
        Mac mac;
        SecretKeySpec macSKey;

        switch (cipherAlgorithm) {
            case AES:
                // AES CMAC yields 16 bytes, of which doFinal keeps only the first 8.
                mac = Mac.getInstance("aescmac");
                macSKey = new SecretKeySpec(macKey, "AES");
                break;
            case TRIPPLEDES:
                // BouncyCastle's ISO 9797-1 algorithm 3 MAC, keyed with the 3DES key, yields 8
                // bytes.
                mac = Mac.getInstance("ISO9797ALG3", "BC");
                macSKey = new SecretKeySpec(macKey, "DESEDE");
                break;
            default:
                throw new GeneralSecurityException("unknown algorithm");
        }

        mac.init(macSKey);

        // The counter block goes in first and unpadded, since it is already one block long, so
        // every MAC binds the current counter value.
        byte[] sscBlock = getSSCBlock();
        mac.update(sscBlock, 0, sscBlock.length);

        return new MACAdapter() {
            @Override
            public byte[] doFinal() throws ShortBufferException, IllegalStateException {
                return Arrays.copyOfRange(mac.doFinal(), 0, macSize);
            }

            @Override
            public void updateWithPadding(byte[] data, int offset, int count) {
                mac.update(data, offset, count);
                // A 4-byte header with blockSize 8 gets 4 padding bytes (80 00 00 00). Input
                // already a multiple of the block gets a whole extra block, because paddingLen
                // then equals blockSize.
                int paddingLen = blockSize - (count % blockSize);
                if (paddingLen > 0) {
                    mac.update(padding, 0, paddingLen);
                }
            }
        };
    }

    protected CommandAPDU protectAPDU(CommandAPDU apdu) throws IOException, ASN1Exception, GeneralSecurityException {
        // Raised before newMAC and encryptData, which both read the counter, so the whole command
        // uses the incremented value.
        ssc = ssc.add(BigInteger.ONE);

        MACAdapter mac = newMAC();

        byte[] header = new byte[]{
                // CLA; keep bits 0-1, 4 and 7; set bits 2-3
                (byte) ((apdu.getCLA() & 0x93) | 0x0C),
                (byte) apdu.getINS(),
                (byte) apdu.getP1(), (byte) apdu.getP2()
        };
        mac.updateWithPadding(header);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Only commands with a body get a 0x87 object; for example, 5 plaintext bytes under AES
        // encrypt to 16 bytes, and the object's length is 17 counting the 0x01 indicator.
        if (0 < apdu.getNc()) {
            byte[] encrypted = encryptData(apdu.getData());
            // Data Tag
            byteArrayOutputStream.write(DEREncoder.encodeTag(0x87));
            // Length
            byteArrayOutputStream.write(DEREncoder.encodeLength(1 + encrypted.length));

            // Padding indicator
            byteArrayOutputStream.write(0x01);
            byteArrayOutputStream.write(encrypted);
        }

        int le = apdu.getNe();
        boolean extendedLen = false;
        // Extended length is chosen when either the body length or the expected length exceeds
        // 256.
        if (apdu.getNc() > 256 || le > 256) {
            extendedLen = true;
        }

        // Le Tag
        if (0 < le) {
            // The short form writes one byte, so Ne 256 becomes 0x00. The extended form writes two
            // big-endian bytes, so Ne 300 becomes 0x01 0x2C.
            byteArrayOutputStream.write(DEREncoder.encodeTag(0x97));
            // Length
            byteArrayOutputStream.write(DEREncoder.encodeLength(extendedLen ? 2 : 1));
            if (extendedLen)
                byteArrayOutputStream.write((le >> 8) & 0xFF);
            byteArrayOutputStream.write(le & 0xFF);
        }

        // Header and data objects are MACed as two separately padded pieces; a command with
        // neither body nor Le is MACed over the padded header alone.
        if (0 < byteArrayOutputStream.size()) {
            mac.updateWithPadding(byteArrayOutputStream.toByteArray());
        }

        byte[] macResult = mac.doFinal();

        // MAC Tag
        byteArrayOutputStream.write(DEREncoder.encodeTag(0x8e));
        // MAC Length
        byteArrayOutputStream.write(DEREncoder.encodeLength(macResult.length));
        // Actual MAC
        byteArrayOutputStream.write(macResult);

        // The expected length is the maximum for the chosen form rather than the caller's Ne,
        // because the protected response adds TLV wrappers, status and MAC to the plain data.
        return new CommandAPDU(header[0], header[1], header[2], header[3], byteArrayOutputStream.toByteArray(), extendedLen ? Commands.NE_MAX_LONG : Commands.NE_MAX_SHORT);
    }


    private ResponseAPDU unprotectAPDU(ResponseAPDU response) throws ApduException, IOException, ASN1Exception, GeneralSecurityException {
        // Raised before any check, so even a rejected response uses up a counter value and the
        // next command stays in step.
        ssc = ssc.add(BigInteger.ONE);
        // A response with only a status word cannot carry the 0x99 and 0x8E objects, so it is
        // thrown as received.
        if (0 == response.getNr()) {
            throw new ApduException(response);
        }

        byte[] responseData = response.getData();
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(responseData);
        MACAdapter mac = newMAC();

        // The stream's size before parsing; subtracting what remains after the 0x99 object gives
        // how many leading bytes the MAC covers.
        int macOffset = byteInputStream.available();
        byte[] encryptedData = null;

        BERParser parser = new BERParser(byteInputStream);
        TLVObject tagObj = parser.read();

        // The 0x87 object is optional; its first value byte must be 0x01, and the remaining
        // dataLen - 1 bytes are the cryptogram.
        if (tagObj.getTag().getTagCode() == 0x87) {
            // Data Content
            int dataLen = tagObj.getLength();
            try (InputStream encryptedStream = tagObj.getValueStream()) {
                int paddingIndicator = encryptedStream.read();
                if (paddingIndicator != 0x01) {
                    throw new ApduException("unexpected padding indicator");
                }
                encryptedData = new byte[dataLen - 1];
                encryptedStream.read(encryptedData);
            }
            tagObj = parser.read();
        }
        if (tagObj.getTag().getTagCode() != 0x99) {
            throw new ApduException("missing Tag 0x99 in SM Response APDU");
        }

        if (tagObj.getLength() != 2) {
            throw new ApduException("TLV Object with Tag 0x99 has wrong length");
        }

        int statusSW1, statusSW2;

        try (InputStream inputStream = tagObj.getValueStream()) {
            statusSW1 = inputStream.read();
            statusSW2 = inputStream.read();
        }

        // The MAC input is everything before the 0x8E object, the optional 0x87 object plus the
        // 0x99 object, padded as one piece.
        mac.updateWithPadding(responseData, 0, macOffset - byteInputStream.available());

        tagObj = parser.read();

        if (tagObj.getTag().getTagCode() != 0x8E) {
            throw new ApduException("missing Tag 0x8E in SM Response APDU");
        }

        if (tagObj.getLength() != macSize) {
            throw new ApduException("TLV Object with Tag 0x8E has wrong length");
        }
        byte[] inMac = new byte[macSize];
        try (InputStream inputStream = tagObj.getValueStream()) {
            inputStream.read(inMac);
        }

        // The MAC is compared before decryption, so an altered response is rejected before its
        // data is decrypted.
        byte[] chkMac = mac.doFinal();
        if (!Arrays.equals(inMac, chkMac)) {
            throw new ApduException("MAC does not match");
        }

        ByteArrayOutputStream byteArrayOutputStream;
        // The rebuilt response is the plaintext followed by the status bytes taken from 0x99, not
        // the outer response's status word.
        if (null != encryptedData) {
            byte[] plainText = decryptData(encryptedData);
            byteArrayOutputStream = new ByteArrayOutputStream(plainText.length + 2);
            byteArrayOutputStream.write(plainText);
        } else {
            byteArrayOutputStream = new ByteArrayOutputStream(2);
        }
        byteArrayOutputStream.write(statusSW1);
        byteArrayOutputStream.write(statusSW2);

        response = new ResponseAPDU(byteArrayOutputStream.toByteArray());

        return response;
    }


    @Override
    public ResponseAPDU transmit(CommandAPDU cmd) throws ChannelException {
        try {
            CommandAPDU protectedAPDU = protectAPDU(cmd);
            logger.debug("SMC: {}", Hex.encodeLazy(protectedAPDU.getBytes(), " "));
            ResponseAPDU response = channel.transmit(protectedAPDU);
            logger.debug("SMR: {}", Hex.encodeLazy(response.getBytes(), " "));
            return unprotectAPDU(response);
        } catch (IOException | ASN1Exception | GeneralSecurityException e) {
            throw new ChannelException(e);
        }
    }

    private byte[] getSSCBlock() {

        // toByteArray is big-endian two's complement and may add a leading zero sign byte, so its
        // length varies with the value.
        byte[] sscBytes = ssc.toByteArray();
        int len = sscBytes.length;
        byte[] ivData;

        // Shorter arrays are left-padded with zeros, so counter 1 with blockSize 8 gives 00 00 00
        // 00 00 00 00 01. Longer ones keep their low-order blockSize bytes: 2^63 gives the nine
        // bytes 00 80 00 ... and keeps 80 00 00 00 00 00 00 00.
        if (blockSize == len) {
            ivData = sscBytes;
        } else if (blockSize > len) {
            ivData = new byte[blockSize];
            System.arraycopy(sscBytes, 0, ivData, blockSize - len, len);
        } else {
            ivData = new byte[blockSize];
            System.arraycopy(sscBytes, len - blockSize, ivData, 0, blockSize);
        }

        return ivData;
    }


    private byte[] computeIV() throws GeneralSecurityException {
        switch (cipherAlgorithm) {
            case AES:
                return computeAESIV();
            case TRIPPLEDES:
                return compute3DESIV();
        }
        return null;
    }

    /**
     * 3DES uses an all-zero IV, so its CBC IV does not depend on the counter.
     */
    private byte[] compute3DESIV() {
        byte[] result = new byte[blockSize];
        Arrays.fill(result, (byte) 0x00);

        return result;
    }

    /**
     * The AES IV is the counter block encrypted with encKey in ECB mode, so it changes with every
     * counter value.
     */
    private byte[] computeAESIV() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec key = new SecretKeySpec(encKey, getCipher());

        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(getSSCBlock());
    }

    private byte[] decryptData(byte[] payload) throws GeneralSecurityException {
        byte[] ivData = computeIV();

        // BouncyCastle's ISO7816-4Padding adds 0x80 and zeros on encryption and strips them on
        // decryption, so plaintext length need not be a block multiple.
        Cipher c = Cipher.getInstance(getCipher() + "/CBC/ISO7816-4Padding", "BC");
        SecretKeySpec secretKeySpec = new SecretKeySpec(encKey, getCipher());
        IvParameterSpec algParam = new IvParameterSpec(ivData);
        c.init(Cipher.DECRYPT_MODE, secretKeySpec, algParam);
        byte[] plaintextBytes = c.doFinal(payload);

        return plaintextBytes;
    }

    private byte[] encryptData(byte[] plaintext) throws GeneralSecurityException {
        byte[] ivData = computeIV();

        Cipher c = Cipher.getInstance(getCipher() + "/CBC/ISO7816-4Padding", "BC");
        SecretKeySpec secretKeySpec = new SecretKeySpec(encKey, getCipher());
        IvParameterSpec algParam = new IvParameterSpec(ivData);
        c.init(Cipher.ENCRYPT_MODE, secretKeySpec, algParam);
        byte[] encryptedBytes = c.doFinal(plaintext);

        return encryptedBytes;
    }


    @Override
    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void close() throws ChannelException {
        // Wipes both key arrays, the same ones given to the constructor, then closes the
        // underlying channel.
        Arrays.fill(macKey, (byte) 0x00);
        Arrays.fill(encKey, (byte) 0x00);

        channel.close();
    }
}
