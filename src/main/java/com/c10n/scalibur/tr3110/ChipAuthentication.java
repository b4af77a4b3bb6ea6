/*
 * Performs chip authentication with a card. The constructor takes the first chip-authentication
 * entry from the card access data and turns its protocol OID into a ProtocolParameter. doCA sends
 * that OID in an MSE Set AT, sends the terminal's ephemeral public key in General Authenticate,
 * and reads back a nonce and an authentication token. It then derives macKey and encKey from the
 * nonce and from a key agreement between the ephemeral private key and the chip's static public
 * key, checks the token, and installs secure messaging built from those keys. The ephemeral key
 * pair comes from the card's terminal authentication object, and the chip key comes from the card
 * security data.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.tr3110.ChipAuthenticationInfoParam;
import com.c10n.asn1.tr3110.ChipAuthenticationPublicKeyInfoParam;
import com.c10n.asn1.tr3110.SecurityInfo;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.x509.SubjectPublicKeyInfo;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.protocol.RemoteCA;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.bouncycastle.cms.CMSException;

public class ChipAuthentication extends SharedAlgorithms implements RemoteCA {

    private ProtocolParameter protocolParameter;
    private SecurityInfo caInfo;
    private ECard ecard;
    /**
     * Cached after the first getChipPublicKey call; null means it has not been built yet.
     */
    private PublicKey chipPublicKey = null;

    /**
     * Both keys stay null until deriveKeys runs, and setSecureMessaging reads them, so secure
     * messaging can only be set up after a key derivation.
     */
    protected byte[] macKey;
    protected byte[] encKey;

    public ChipAuthentication(ECard ecard)
            throws IOException, ASN1Exception, ChannelException {
        this.ecard = ecard;

        // Only the first chip-authentication entry is used; any further entries are ignored.
        caInfo = ecard.getCardAccessMap().get(ChipAuthenticationInfoParam.class).get(0);

        // Fails with ASN1Exception when the OID is not one of those listed in ProtocolParameter,
        // so no instance exists for an unsupported protocol.
        protocolParameter = new ProtocolParameter(caInfo.protocol);
    }

    protected Commands getCmds() {
        return ecard.getCommands();
    }

    public PublicKey getChipPublicKey() throws IOException, ASN1Exception,
            ChannelException, GeneralSecurityException, CMSException {

        if (chipPublicKey == null) {
            SecurityInfo caPublicKeyInfo = ecard.getCardSecurityMap()
                    .get(ChipAuthenticationPublicKeyInfoParam.class).get(0);
            ChipAuthenticationPublicKeyInfoParam caKeyParam = (ChipAuthenticationPublicKeyInfoParam) caPublicKeyInfo.securityInfoParam;

            // The chip key is built by parsing the terminal's ephemeral public key and replacing
            // only its key bits with the chip's. The algorithm part of the ephemeral key,
            // including any domain parameters it carries, is therefore reused for the chip key.
            SubjectPublicKeyInfo pubInfo = BERParser.parse(
                    SubjectPublicKeyInfo.class, getEphemeralPublicKey()
                            .getEncoded());
            pubInfo.subjectPublicKey = caKeyParam.chipAuthenticationPublicKey.subjectPublicKey;

            // Requesting provider "BC" by name throws NoSuchProviderException unless Bouncy Castle
            // has been registered with the JCA.
            KeyFactory kf = KeyFactory.getInstance(
                    protocolParameter.keyExchange(), "BC");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(
                    DEREncoder.encode(pubInfo));
            chipPublicKey = kf.generatePublic(x509KeySpec);
        }
        return chipPublicKey;
    }

    /*
     * NOTE: This Function sets the MACKEY and ENCKEY fields
     */
    public byte[] deriveKeys(byte[] nonce) throws IOException, ASN1Exception,
            GeneralSecurityException, ChannelException, IllegalStateException,
            CMSException {

        // The shared secret and the chip's nonce feed both derivations. The token is then computed
        // with the new macKey over the terminal's ephemeral public key, and it is the value the
        // chip's token is expected to equal.
        byte[] k = agreeOnKey();
        macKey = deriveKeyForAuthentication(k, nonce);
        encKey = deriveKeyForEncryption(k, nonce);

        byte[] authToken = computeAuthenticationToken(macKey,
                getEphemeralPublicKey());
        return authToken;
    }

    @Override
    public void deriveKeys(byte[] nonce, byte[] authToken) throws IOException,
            ASN1Exception, GeneralSecurityException, ChannelException,
            IllegalStateException, CMSException {
        // macKey and encKey are already overwritten when the comparison throws. The argument order
        // does not matter because Arrays.equals is symmetric.
        byte[] expectedToken = deriveKeys(nonce);
        compareAuthenticationTokens(authToken, expectedToken);
    }

    public PublicKey getEphemeralPublicKey() throws GeneralSecurityException,
            IOException, ASN1Exception, ChannelException {
        // The ephemeral key pair is requested from the card's terminal authentication object on
        // every call rather than stored here.
        return ecard.getTerminalAuthentication().getEphemeralPublicKey();
    }

    public PrivateKey getEphemeralPrivateKey() throws GeneralSecurityException,
            IOException, ASN1Exception, ChannelException {
        return ecard.getTerminalAuthentication().getEphemeralPrivateKey();
    }

    public void doCA() throws IOException, ASN1Exception,
            GeneralSecurityException, ChannelException, IllegalStateException,
            CMSException {

        // MSE: Set AT
        ATforCAorRI atForCA = new ATforCAorRI();
        // Only the protocol OID is set; the optional private key reference stays null.
        atForCA.mechanismReference = caInfo.protocol;

        getCmds().mseSetAT(Commands.ATParam.INTERNAL, atForCA.getEncoded());

        // Dynamic Authentication Data
        DynamicAuthenticationData daData = new DynamicAuthenticationData();
        byte[] encodedPK;
        // The ephemeral public key is encoded in the form that matches the protocol's key
        // exchange, DH or ECDH.
        switch (protocolParameter.keyExchange()) {
        case "DH":
            encodedPK = encodeDHPublicKey(getEphemeralPublicKey());
            break;

        case "ECDH":
            encodedPK = encodeECPublicKey(getEphemeralPublicKey());
            break;

        default:
            throw new NoSuchAlgorithmException(
                    "KeyExchange Algorithm not supported.");
        }
        // The key goes under tag 0x80 inside the 0x7C collection.
        daData.getObjects().add(new GenericPrimitive(0x80, encodedPK));

        byte[] encodedAuthData = DEREncoder.encode(daData);
        byte[] encodedResponse = getCmds().generalAuthenticate(false,
                encodedAuthData, 0x100);

        // Dynamic Authentication Data
        DynamicAuthenticationData responseDAData = BERParser.parse(
                DynamicAuthenticationData.class, encodedResponse);

        // NONCE
        GenericPrimitive nonce = (GenericPrimitive) responseDAData.getObjects()
                .get(0/*nonce*/);
        // The response must hold the nonce first under tag 0x81 and the token second under 0x82. A
        // different tag raises IOException, and a non-primitive element fails the cast with
        // ClassCastException.
        if (nonce.getDynamicTag().getTagCode() != 0x81)
            throw new IOException("unexpected tag in CA response");

        // AUTHENTICATION TOKEN
        GenericPrimitive token = (GenericPrimitive) responseDAData.getObjects()
                .get(1);
        if (token.getDynamicTag().getTagCode() != 0x82)
            throw new IOException("unexpected tag in CA response");

        // deriveKeys must come first because it sets macKey and encKey and throws on a token
        // mismatch, so secure messaging is only installed with keys whose token matched.
        deriveKeys(nonce.getValue(), token.getValue());
        setSecureMessaging();
    }

    public void compareAuthenticationTokens(byte[] expected, byte[] actual)
            throws GeneralSecurityException {
        if (!Arrays.equals(expected, actual))
            throw new GeneralSecurityException(
                    "authentication tokens are different");
    }

    @Override
    public void setSecureMessaging() throws ChannelException {

        SecureMessaging.CipherAlgorithm algorithm;
        // ProtocolParameter yields "3DES" or "AES". For the two OIDs that set no cipher the value
        // is null, and a switch on a null String throws NullPointerException instead of reaching
        // default.
        switch (getCipherAlgorithm()) {
        case "3DES":
        case "DESede": // Both are equal for 3DES
            algorithm = SecureMessaging.CipherAlgorithm.TRIPPLEDES;
            break;
        case "AES":
            algorithm = SecureMessaging.CipherAlgorithm.AES;
            break;
        default:
            throw new InvalidParameterException("Algorithm not supported.");
        }

        // The encryption key is passed before the MAC key.
        getCmds().setSecureMessaging(
                new SecureMessaging(encKey, macKey, algorithm));
    }

    public byte[] agreeOnKey() throws GeneralSecurityException, IOException,
            ASN1Exception, ChannelException, IllegalStateException,
            CMSException {
        // The terminal's ephemeral private key is combined with the chip's static public key in a
        // single phase, giving the shared secret that deriveKeys uses.
        KeyAgreement ka = KeyAgreement.getInstance(
                protocolParameter.keyExchange(), "BC");
        ka.init(getEphemeralPrivateKey());
        ka.doPhase(getChipPublicKey(), true);
        return ka.generateSecret();
    }

    @Override
    public String getCipherAlgorithm() {
        return protocolParameter.cipher();
    }

    @Override
    public int getCipherStrength() {
        return protocolParameter.cipherKeySize();
    }

    @Override
    public String getProtocolOID() {
        return caInfo.protocol.toString();
    }

    /**
     * Maps each supported CA protocol OID to key exchange, cipher, key size, mode and token
     * algorithm. For example, "0.4.0.127.0.7.2.2.3.2.3" yields ECDH with AES-192, CBC mode and
     * CMAC tokens, and any other OID throws ASN1Exception.
     */
    public static class ProtocolParameter extends GeneralProtocolParameter {
        public ProtocolParameter(ObjectIdentifier oid) throws ASN1Exception {
            super(oid);

            switch (oid.toString()) {
            // CA with DH
            case "0.4.0.127.0.7.2.2.3.1":
                // The OIDs without a last arc fix only the key exchange, leaving cipher, mode and
                // token null and the key size -1.
                init("DH", null, -1, null, null);
                break;

            case "0.4.0.127.0.7.2.2.3.1.1":
                init("DH", "3DES", TRIPPLEDES_KEY_SIZE, "CBC", "CBC");
                break;
            case "0.4.0.127.0.7.2.2.3.1.2":
                init("DH", "AES", 128, "CBC", "CMAC");
                break;
            case "0.4.0.127.0.7.2.2.3.1.3":
                init("DH", "AES", 192, "CBC", "CMAC");
                break;
            case "0.4.0.127.0.7.2.2.3.1.4":
                init("DH", "AES", 256, "CBC", "CMAC");
                break;

                // CA with ECDH
            case "0.4.0.127.0.7.2.2.3.2":
                init("ECDH", null, -1, null, null);
                break;

            case "0.4.0.127.0.7.2.2.3.2.1":
                init("ECDH", "3DES", TRIPPLEDES_KEY_SIZE, "CBC", "CBC");
                break;
            case "0.4.0.127.0.7.2.2.3.2.2":
                init("ECDH", "AES", 128, "CBC", "CMAC");
                break;
            case "0.4.0.127.0.7.2.2.3.2.3":
                init("ECDH", "AES", 192, "CBC", "CMAC");
                break;
            case "0.4.0.127.0.7.2.2.3.2.4":
                init("ECDH", "AES", 256, "CBC", "CMAC");
                break;

            default:
                throw new ASN1Exception("unknown oid.");
            }
        }
    }
}
