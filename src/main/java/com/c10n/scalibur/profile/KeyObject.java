/*
 * Drives one key object on a smart card through APDUs: creating its file from an encoded
 * descriptor, generating an RSA or EC key pair on the card and turning the returned public part
 * into a JCA PublicKey, signing a digest, and deleting it. For EC, the curve's domain parameters
 * are first pushed to the card with a series of PUT DATA commands, and the resulting
 * ECParameterSpec is reused to build the public key. Every command goes through the Commands
 * object of the shared ProfileContext, and most operations first select the card path so later
 * commands address the right file.
 */
package com.c10n.scalibur.profile;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.cvc.ECPublicKeyParam;
import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.iso7816.DOCP;
import com.c10n.asn1.iso7816.KeyOCI;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.pkcs1.RSAPublicKey;
import com.c10n.asn1.universal.OctetString;
import com.c10n.scalibur.ApduException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.tki.KeyHandlingException;
import com.c10n.utilities.coder.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyObject {

    final static Logger logger = LoggerFactory.getLogger(KeyObject.class);
    
    ProfileContext ctx;
    CardPath path;
    /**
     * Two-byte big-endian identifier built in the constructor; the security environment commands
     * use only its low byte.
     */
    byte[] oid;
   
    public KeyObject(ProfileContext ctx, CardPath path, int oid) {
        this.ctx = ctx;
        this.path = path;
        // Only the low 16 bits of the int survive: oid 0x1234 gives {0x12, 0x34}, and 0x12345
        // gives {0x23, 0x45}.
        this.oid = new byte[] {
            (byte)(0xFF & (oid >>> 8)), 
            (byte)(0xFF & oid)
        };
    }
    
    public byte[] getOid() {
        return oid;
    }

    /**
     * Sets the signing security environment with the low byte of the identifier and the given
     * algorithm bytes, then asks the card to sign the digest; it selects no path itself, so the
     * right file must already be current.
     */
    public byte[] sign(byte[] digest, byte[] algorithm) throws ChannelException{
        ctx.getCommands().mseSetDST(new byte[]{getOid()[1]}, algorithm);
        return ctx.getCommands().psoComputeDigitalSignature(digest);
    }
        
    public PublicKey generate(String algorithm, AlgorithmParameterSpec spec) throws ChannelException{
        try{
            // A null algorithm makes this string switch throw NullPointerException, which escapes
            // the catch below.
            switch (algorithm) {
                case "RSA": {
                    return generateRSAKey(spec);
                }
                case "EC": {
                    return generateECKey(spec);
                }
            }
            // Thrown inside the try, so it is caught below like any other failure and rewrapped as
            // "Unable to create keypair on SAM card."
            throw new ChannelException("Algorithm not supported.");
        }
        catch(
            NoSuchAlgorithmException |
            InvalidKeySpecException |
            IOException |
            ASN1Exception | 
            ChannelException |
            NoSuchProviderException |
            KeyHandlingException e){
            logger.error("Unable to create keyPair on SAM card", e);
            throw new ChannelException("Unable to create keypair on SAM card.", e);
        }
    }

    public void delete() throws ChannelException{
        logger.debug("deleting file on card...");
        path.select();
        // Proprietary delete command (class byte 0x80) carrying the two identifier bytes; it
        // follows the path selection so it acts inside the selected directory.
        ctx.getCommands()._transmit(
            new CommandAPDU(
                0x80, 0xE4, 0, 7,
                oid));
        logger.debug("...done.");
        // A failure of this second proprietary command is only logged, so delete still returns
        // normally once the first command has succeeded.
        try{
            ctx.getCommands()._transmit(
                new CommandAPDU(
                    0x80,0xEA,0,0));
        }
        catch(ChannelException e){
            logger.warn("Calling Garbage Collection failed", e);
        }
    }

    public void createKeyObject(byte[] capacity, byte[] type) throws IOException, ASN1Exception, ChannelException{
        DOCP docp = new DOCP();
        docp.type = new OctetString(type);
        docp.keySize = new OctetString(capacity);
        docp.oID = new OctetString(oid);
        // Fixed hex access rule bytes; every key created here gets the same rules and a zero
        // non-repudiation flag.
        docp.accessRules = new OctetString(Hex.decode("00000000000400040300"));
        docp.nonRepFlag = new OctetString(new byte[]{0});
        byte[] docpEncoded = DEREncoder.encode(docp);

        // Selection comes after encoding, so an encoding failure sends nothing to the card.
        path.select();

        ctx.getCommands()._transmit(
            new CommandAPDU(
                0x80, Commands.INS_CREATE_FILE, 0, 7,
                docpEncoded));
    }
    
    private PublicKey generateRSAKey(AlgorithmParameterSpec spec) throws IOException, ASN1Exception, ChannelException, NoSuchAlgorithmException, InvalidKeySpecException, KeyHandlingException {
        if (!(spec instanceof RSAKeyGenParameterSpec)) {
            throw new KeyHandlingException("invalid AlgorithmParameterSpec to create keypair on SAM card");
        }
        // The key size in bits as a minimal two's-complement array: 2048 becomes {0x08, 0x00},
        // while 32768 gets a leading zero byte and takes three bytes.
        byte[] keyPairData =
            BigInteger.valueOf(
                ((RSAKeyGenParameterSpec)spec)
                    .getKeysize())
                        .toByteArray();
        
        logger.debug("creating key pair...");
        // GENERATE ASYMMETRIC KEY PAIR (INS 0x46, P1 0x84); the response is parsed as a PKCS#1
        // RSAPublicKey. No path or key is selected here, so this runs against whatever the caller
        // selected before.
        byte[] keyData = ctx.getCommands()._transmit(
            new CommandAPDU(
                0x00, 0x46, 0x84, 0x00,
                keyPairData, 
                Commands.NE_MAX_LONG));
        logger.debug("...done...");

        RSAPublicKey pk = BERParser.parse(RSAPublicKey.class, keyData);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(
                new RSAPublicKeySpec(
                    pk.modulus.getBigInteger(),
                    pk.publicExponent.getBigInteger()));
    }
    
    /**
     * Selects the key by path and by setting the signing environment with algorithm byte 0x09,
     * then sends a one-byte dummy signing request; a card error answer to that request is only
     * logged, while other exceptions propagate.
     */
    public void select() throws ChannelException {
        path.select();
        ctx.getCommands().mseSetDST(new byte[]{oid[1]}, new byte[]{0x09});
        try{
            ctx.getCommands().psoComputeDigitalSignature(new byte[]{0});
        }
        catch(ApduException e){
            logger.debug("selectKeyObject(); signing failed", e);
        }
    }
    
    private PublicKey generateECKey(AlgorithmParameterSpec spec) throws IOException, ASN1Exception, ChannelException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, KeyHandlingException {
         if (!(spec instanceof ECGenParameterSpec)) {
            throw new KeyHandlingException("invalid AlgorithmParameterSpec to create keypair on SAM card");
        }
        String curve = ((ECGenParameterSpec)spec).getName();
        // The curve's field size in bits, written into two bytes: a 256-bit curve sends 0x01 0x00.
        // An unknown curve name makes getByName return null, so this line throws
        // NullPointerException.
        byte[] keyPairData = UnsignedInteger.toOctetString(
                BigInteger.valueOf(ECNamedCurveTable.getByName(curve).getCurve().getFieldSize()),
                2,
                true
            );
        
        logger.debug("selecting key object...");
        // Runs the path and environment selection before any parameter upload or key generation.
        select();

        if (!(spec instanceof ECGenParameterSpec)) {
            throw new KeyHandlingException("invalid AlgorithmParameterSpec");
        }
        // The spec returned here is the one the public key is built with below, so the card and
        // the JCA key use the same domain parameters.
        ECParameterSpec params = sendECParamsToCard(curve);

        logger.debug("creating key pair...");
        byte[] keyData = ctx.getCommands()._transmit(
            new CommandAPDU(
                0x0, 0x46, 0x84, 0x0, keyPairData, Commands.NE_MAX_LONG));
        logger.debug("...done...");

        // The response holds the encoded public point; it is combined with the same parameters
        // sent to the card using the "BC" provider, and if that provider is not registered the
        // NoSuchProviderException is wrapped by generate.
        ECPoint point = ECPublicKeyParam.decodePoint(keyData);
        KeyFactory kf = KeyFactory.getInstance("EC", "BC");
        return kf.generatePublic(
            new ECPublicKeySpec(point, params));
    }
    
    /**
     * Uploads the named curve's p, a, b, generator, order and cofactor as six PUT DATA commands
     * tagged 0x21 through 0x26 (second byte 1), in that order, and returns the matching JCA
     * parameter spec.
     */
    private ECParameterSpec sendECParamsToCard(String curveName)
            throws ASN1Exception, ChannelException {
        logger.debug("sending EC parameter to card.");
        X9ECParameters x9 = ECNamedCurveTable.getByName(curveName);
        EllipticCurve curve = EC5Util.convertCurve(x9.getCurve(), x9.getSeed());
        
        ECParameterSpec spec = EC5Util.convertSpec(
            curve,
            org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(curveName));
        // The cast limits this path to prime-field curves; a curve over a binary field throws
        // ClassCastException here.
        ECFieldFp field = (ECFieldFp) curve.getField();
        // Byte length of one field element, rounding bits up: 256 bits gives 32 bytes, 521 bits
        // gives (521 + 7) / 8 = 66.
        int length = (field.getFieldSize() + 7) / 8;

        KeyOCI oci = new KeyOCI();
        oci.keyOID = new OctetString(new byte[] { 0x21, 1 });
        oci.keyData =
            new UnsignedInteger(
                field.getP());
        putDATAOCI(oci);

        // a and b are padded to exactly the field length, unlike p, the order and the cofactor,
        // which are sent as UnsignedInteger values.
        byte[] a =
            UnsignedInteger.toOctetString(
                curve.getA(),
                length,
                true);
        oci = new KeyOCI();
        oci.keyOID = new OctetString(new byte[] { 0x22, 1 });
        oci.keyData = new OctetString(a);
        putDATAOCI(oci);

        byte[] b =
            UnsignedInteger.toOctetString(
                curve.getB(),
                length,
                true);
        oci = new KeyOCI();
        oci.keyOID = new OctetString(new byte[] { 0x23, 1 });
        oci.keyData = new OctetString(b);
        putDATAOCI(oci);

        oci = new KeyOCI();
        oci.keyOID = new OctetString(new byte[] { 0x24, 1 });
        // The generator is sent as an encoded point built against the field rather than as an
        // integer.
        oci.keyData =
            new OctetString(
                ECPublicKeyParam.encodePoint(
                    spec.getGenerator(),
                    field));
        putDATAOCI(oci);

        oci = new KeyOCI();
        oci.keyOID = new OctetString(new byte[] { 0x25, 1 });
        oci.keyData = new UnsignedInteger(spec.getOrder());
        putDATAOCI(oci);

        oci = new KeyOCI();
        oci.keyOID = new OctetString(new byte[] { 0x26, 1 });
        oci.keyData = new UnsignedInteger(spec.getCofactor());
        putDATAOCI(oci);
        logger.debug("done.");
        return spec;
    }
        
    /**
     * Proprietary PUT DATA (class 0x80, INS 0xDA, P1 0x01, P2 0x6E) with the encoded OCI; encoding
     * errors become ChannelException, and the response is returned but none of the callers above
     * look at it.
     */
    private ResponseAPDU putDATAOCI(KeyOCI oci) throws ChannelException {
        try{
            return ctx
                .getCommands()
                .transmit(
                    new CommandAPDU(
                        0x80, 0xDA, 0x01, 0x6E,
                        oci.getEncoded()));
        }
        catch (IOException | ASN1Exception e) {
            throw new ChannelException("Unable to create APDU", e);
        }
    }    
}
