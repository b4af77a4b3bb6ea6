/*
 * Provides the cryptographic helpers shared by subclasses that fix a cipher algorithm, a key
 * strength and a protocol OID: key derivation, MACs and authentication tokens, public-key encoding
 * and compression, and a table of standard domain parameters with equality checks. The subclass's
 * getCipherAlgorithm and getCipherStrength decide the hash in getKDFHashAlg and the MAC in
 * computeMAC. deriveKeyForEncryption and deriveKeyForAuthentication therefore yield keys sized for
 * that cipher, and computeAuthenticationToken MACs a DER-encoded peer key under such a key. The
 * static part maps small integer ids to DH or named-curve EC parameters. The comparison helpers
 * convert the several EC spec classes to java.security.spec.ECParameterSpec before comparing them
 * field by field, and the only static state is three final DH parameter sets.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.asn1.cvc.DHPublicKeyParam;
import com.c10n.asn1.cvc.ECPublicKeyParam;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.universal.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

public abstract class SharedAlgorithms {
    /**
     * Key length in bits. getKDFHashAlg accepts 128, 192 and 256 for AES and only 128 for 3DES,
     * and adjustDerivedKey divides it by 8 to get the key length in bytes.
     */
    public abstract int getCipherStrength();

    /**
     * Only "AES", "3DES" and "DESede" are accepted by getKDFHashAlg and computeMAC, which treat
     * the last two the same way.
     */
    public abstract String getCipherAlgorithm();

    /**
     * Dotted OID string placed in the CVPublicKey that both authentication-token methods encode.
     */
    public abstract String getProtocolOID();

    /**
     * Chooses the digest for deriveKey, and that digest must be at least as long as the key: SHA-1
     * gives 20 bytes, enough for 16-byte keys, while 24- and 32-byte AES keys need SHA-256's 32
     * bytes.
     */
    public String getKDFHashAlg() {
        switch (this.getCipherAlgorithm()) {
            case "AES":
                switch (getCipherStrength()) {
                    case 128:
                        return "SHA-1";

                    case 256:
                    case 192:
                        return "SHA-256";
                    default:
                        // Any AES size other than 128, 192 or 256 is rejected here, so deriveKey
                        // fails before hashing anything.
                        throw new InvalidParameterException("key size not supported");
                }

            case "3DES":
            case "DESede":
                switch (getCipherStrength()) {
                    case 128:
                        return "SHA-1";
                    default:
                        throw new InvalidParameterException("key size not supported");
                }

            default:
                throw new InvalidParameterException("algorithm is not supported");
        }
    }

    /**
     * Keeps the first getCipherStrength()/8 bytes of the digest. For AES-128, a 20-byte SHA-1
     * digest is cut to 16 bytes, and for AES-192 a 32-byte SHA-256 digest is cut to 24.
     * Arrays.copyOf would pad with zeros if the input were shorter, which the hash pairing in
     * getKDFHashAlg avoids.
     */
    public byte[] adjustDerivedKey(byte[] key) {
        return Arrays.copyOf(key, getCipherStrength() / 8);
    }

    /**
     * Hashes sharedSecret, then the optional bytes, then the counter as a 32-bit big-endian
     * integer, and truncates the digest to the cipher key length. A new MessageDigest is created
     * on each call, so calls share no state.
     */
    public byte[] deriveKey(byte[] sharedSecret, byte[] optionalParameters, int counter) throws NoSuchAlgorithmException {
        MessageDigest myDigest = MessageDigest.getInstance(getKDFHashAlg());
        myDigest.update(sharedSecret);

        // A null optionalParameters simply leaves that part out of the hash input instead of
        // failing.
        if (optionalParameters != null) {
            myDigest.update(optionalParameters);
        }

        // The shifts emit the high byte first: counter 1 gives 00 00 00 01 and counter 258 gives
        // 00 00 01 02.
        myDigest.update((byte) (counter >> 24));
        myDigest.update((byte) (counter >> 16));
        myDigest.update((byte) (counter >> 8));
        myDigest.update((byte) counter);

        return adjustDerivedKey(myDigest.digest());
    }

    /**
     * Counter 1 and counter 2 in the next method make the encryption and authentication keys
     * differ even when the secret and nonce are the same.
     */
    public byte[] deriveKeyForEncryption(byte[] sharedSecret, byte[] nonce) throws NoSuchAlgorithmException {
        return deriveKey(sharedSecret, nonce, 1);
    }

    public byte[] deriveKeyForAuthentication(byte[] sharedSecret, byte[] nonce) throws NoSuchAlgorithmException {
        return deriveKey(sharedSecret, nonce, 2);
    }

    /**
     * Wraps the EC public key and the protocol OID in a CVPublicKey, DER-encodes it, and MACs
     * those bytes with key ka, so the token depends on both the key and getProtocolOID.
     */
    public byte[] computeECAuthenticationToken(byte[] ka, ECPublicKey publicKey) throws IOException, ASN1Exception, GeneralSecurityException {
        CVPublicKey myPublicKey = new CVPublicKey();
        myPublicKey.objectIdentifier = new ObjectIdentifier(getProtocolOID());
        myPublicKey.publicKeyParam = new ECPublicKeyParam(publicKey, false);
        byte[] encodedPublicKeyData = DEREncoder.encode(myPublicKey);

        return computeMAC(ka, encodedPublicKeyData);
    }

    /**
     * Same steps as the EC variant, but with a DHPublicKeyParam built from the DH key.
     */
    public byte[] computeDHAuthenticationToken(byte[] ka, DHPublicKey publicKey) throws IOException, ASN1Exception, GeneralSecurityException {
        CVPublicKey myPublicKey = new CVPublicKey();
        myPublicKey.objectIdentifier = new ObjectIdentifier(getProtocolOID());
        myPublicKey.publicKeyParam = new DHPublicKeyParam(publicKey, false);
        byte[] encodedPublicKeyData = DEREncoder.encode(myPublicKey);

        return computeMAC(ka, encodedPublicKeyData);
    }

    /**
     * Dispatches on the runtime key type. Any key that is neither ECPublicKey nor DHPublicKey ends
     * in InvalidParameterException.
     */
    public byte[] computeAuthenticationToken(byte[] ka, PublicKey publicKey) throws IOException, ASN1Exception, GeneralSecurityException {
        if (publicKey instanceof ECPublicKey) return computeECAuthenticationToken(ka, (ECPublicKey) publicKey);
        if (publicKey instanceof DHPublicKey) return computeDHAuthenticationToken(ka, (DHPublicKey) publicKey);
        throw new InvalidParameterException("algorithm is not supported");
    }

    /**
     * Picks AES-CMAC or the ISO 9797 algorithm 3 MAC with ISO 7816-4 padding, depending on the
     * cipher. Both come from the provider registered as "BC", so getInstance fails if that
     * provider is not installed.
     */
    public byte[] computeMAC(byte[] kmac, byte[] macInput) throws GeneralSecurityException {
        Mac mac;
        SecretKeySpec keySpec;

        switch (this.getCipherAlgorithm()) {
            case "AES":
                mac = Mac.getInstance("aescmac", "BC");
                keySpec = new SecretKeySpec(kmac, "AES");
                break;

            case "3DES":
            case "DESede":
                mac = Mac.getInstance("ISO9797ALG3WITHISO7816-4PADDING", "BC");
                keySpec = new SecretKeySpec(kmac, "DESEDE");
                break;

            default:
                // Unlike getKDFHashAlg, an unknown algorithm here throws a checked
                // GeneralSecurityException.
                throw new GeneralSecurityException("Algorithm not supported");
        }

        mac.init(keySpec);
        mac.update(macInput, 0, macInput.length);
        byte[] macbytes = mac.doFinal();

        // The result is always 8 bytes. The AES CMAC tag is one 16-byte block and is cut to its
        // first half, while the DES-based MAC is already 8 bytes and is copied unchanged.
        return Arrays.copyOfRange(macbytes, 0, 8);
    }

    /**
     * Returns Y in BigInteger two's-complement form, so a Y whose top bit is set gains a leading
     * zero byte. A PublicKey that is not a DHPublicKey throws ClassCastException.
     */
    public byte[] encodeDHPublicKey(PublicKey pubKey) {
        return ((DHPublicKey) pubKey).getY().toByteArray();
    }

    /**
     * Converts a JCA key into Bouncy Castle parameters and delegates to the overload below. The
     * cast assumes the key is an EC key.
     */
    public byte[] encodeECPublicKey(PublicKey pubKey) throws InvalidKeyException {
        return encodeECPublicKey((ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(pubKey));
    }

    /**
     * Always returns the uncompressed point encoding. getEncoded() without an argument follows the
     * point's own compression flag. A point flagged as compressed is therefore rebuilt from its
     * normalized affine x and y with createPoint before it is encoded.
     */
    public byte[] encodeECPublicKey(ECPublicKeyParameters pubKeyParameter) throws InvalidKeyException {
        ECPoint ecpoint = pubKeyParameter.getQ();

        if (ecpoint.isCompressed()) {
            return ecpoint.getCurve().createPoint(
                    ecpoint.normalize().getXCoord().toBigInteger(),
                    ecpoint.normalize().getYCoord().toBigInteger()
            ).getEncoded();
        }

        return ecpoint.getEncoded();
    }

    /**
     * Compresses an EC key to its affine X coordinate, padded or trimmed to the field length in
     * bytes. For a 256-bit field the length is (256+7)/8 = 32, and for a 521-bit field it is 66.
     */
    public static byte[] compressECPublicKey(ECPublicKey pubKey) {
        int length = (pubKey.getParams().getCurve().getField().getFieldSize() + 7) / 8;

        byte[] tempArray = pubKey.getW().getAffineX().toByteArray();

        // toByteArray is two's-complement, so its length can differ from the field length in both
        // directions.
        if (length == tempArray.length) {
            return tempArray;
        } else {
            byte[] value;

            // A short X, for example 30 bytes when the field needs 32, is right-aligned with two
            // leading zero bytes.
            if (length > tempArray.length) {
                value = new byte[length];
                System.arraycopy(tempArray, 0, value, length - tempArray.length, tempArray.length);
            } else {
                // A long X, for example 33 bytes because a sign byte was added, drops its leading
                // bytes. This keeps the last 32.
                value = new byte[length];
                System.arraycopy(tempArray, tempArray.length - length, value, 0, length);
            }

            return value;
        }
    }

    /**
     * Compresses a DH key to the SHA-1 digest of Y's two's-complement bytes, so the result is
     * always 20 bytes, whatever the key size.
     */
    public static byte[] compressDHPublicKey(DHPublicKey pubKey) throws NoSuchAlgorithmException {
        MessageDigest myDigest = MessageDigest.getInstance("sha1");
        myDigest.update(pubKey.getY().toByteArray());
        return myDigest.digest();
    }

    /**
     * Only "ECDH" and "DH" are accepted, and any other name throws NoSuchAlgorithmException. The
     * key must match the named algorithm, or the cast throws ClassCastException.
     */
    public static byte[] compressPublicKey(PublicKey pubKey, String keyAgreementAlgorithm) throws NoSuchAlgorithmException {
        switch (keyAgreementAlgorithm) {
            case "ECDH":
                return compressECPublicKey((ECPublicKey) pubKey);

            case "DH":
                return compressDHPublicKey((DHPublicKey) pubKey);
        }

        throw new NoSuchAlgorithmException("KeyExchange Algorithm not supported.");
    }

    /**
     * Standard DH set for id 0x00: a prime p and generator g hex-decoded as positive numbers, and
     * a private-value length of 160 bits. Hex.decode skips the spaces between groups.
     */
    public static final DHParameterSpec DHParameterSpec0 = new DHParameterSpec(
            new BigInteger(1, Hex.decode(
                    "B10B8F96 A080E01D DE92DE5E AE5D54EC 52C99FBC FB06A3C6" +
                            "9A6A9DCA 52D23B61 6073E286 75A23D18 9838EF1E 2EE652C0" +
                            "13ECB4AE A9061123 24975C3C D49B83BF ACCBDD7D 90C4BD70" +
                            "98488E9C 219A7372 4EFFD6FA E5644738 FAA31A4F F55BCCC0" +
                            "A151AF5F 0DC8B4BD 45BF37DF 365C1A65 E68CFDA7 6D4DA708" +
                            "DF1FB2BC 2E4A4371"
            )),
            new BigInteger(1, Hex.decode(
                    "A4D1CBD5 C3FD3412 6765A442 EFB99905 F8104DD2 58AC507F" +
                            "D6406CFF 14266D31 266FEA1E 5C41564B 777E690F 5504F213" +
                            "160217B4 B01B886A 5E91547F 9E2749F4 D7FBD7D3 B9A92EE1" +
                            "909D0D22 63F80A76 A6A24C08 7A091F53 1DBF0A01 69B6A28A" +
                            "D662A4D1 8E73AFA3 2D779D59 18D08BC8 858F4DCE F97C2A24" +
                            "855E6EEB 22B3B2E5"
            )),
            160);

    /**
     * Standard DH set for id 0x01, built the same way with a private-value length of 224 bits.
     */
    public static final DHParameterSpec DHParameterSpec1 = new DHParameterSpec(
            new BigInteger(1, Hex.decode(
                    "AD107E1E 9123A9D0 D660FAA7 9559C51F A20D64E5 683B9FD1" +
                            "B54B1597 B61D0A75 E6FA141D F95A56DB AF9A3C40 7BA1DF15" +
                            "EB3D688A 309C180E 1DE6B85A 1274A0A6 6D3F8152 AD6AC212" +
                            "9037C9ED EFDA4DF8 D91E8FEF 55B7394B 7AD5B7D0 B6C12207" +
                            "C9F98D11 ED34DBF6 C6BA0B2C 8BBC27BE 6A00E0A0 B9C49708" +
                            "B3BF8A31 70918836 81286130 BC8985DB 1602E714 415D9330" +
                            "278273C7 DE31EFDC 7310F712 1FD5A074 15987D9A DC0A486D" +
                            "CDF93ACC 44328387 315D75E1 98C641A4 80CD86A1 B9E587E8" +
                            "BE60E69C C928B2B9 C52172E4 13042E9B 23F10B0E 16E79763" +
                            "C9B53DCF 4BA80A29 E3FB73C1 6B8E75B9 7EF363E2 FFA31F71" +
                            "CF9DE538 4E71B81C 0AC4DFFE 0C10E64F"
            )),
            new BigInteger(1, Hex.decode(
                    "AC4032EF 4F2D9AE3 9DF30B5C 8FFDAC50 6CDEBE7B 89998CAF" +
                            "74866A08 CFE4FFE3 A6824A4E 10B9A6F0 DD921F01 A70C4AFA" +
                            "AB739D77 00C29F52 C57DB17C 620A8652 BE5E9001 A8D66AD7" +
                            "C1766910 1999024A F4D02727 5AC1348B B8A762D0 521BC98A" +
                            "E2471504 22EA1ED4 09939D54 DA7460CD B5F6C6B2 50717CBE" +
                            "F180EB34 118E98D1 19529A45 D6F83456 6E3025E3 16A330EF" +
                            "BB77A86F 0C1AB15B 051AE3D4 28C8F8AC B70A8137 150B8EEB" +
                            "10E183ED D19963DD D9E263E4 770589EF 6AA21E7F 5F2FF381" +
                            "B539CCE3 409D13CD 566AFBB4 8D6C0191 81E1BCFE 94B30269" +
                            "EDFE72FE 9B6AA4BD 7B5A0F1C 71CFFF4C 19C418E1 F6EC0179" +
                            "81BC087F 2A7065B3 84B890D3 191F2BFA"
            )),
            224);

    /**
     * Standard DH set for id 0x02, built the same way with a private-value length of 256 bits.
     */
    public static final DHParameterSpec DHParameterSpec2 = new DHParameterSpec(
            new BigInteger(1, Hex.decode(
                    "87A8E61D B4B6663C FFBBD19C 65195999 8CEEF608 660DD0F2" +
                            "5D2CEED4 435E3B00 E00DF8F1 D61957D4 FAF7DF45 61B2AA30" +
                            "16C3D911 34096FAA 3BF4296D 830E9A7C 209E0C64 97517ABD" +
                            "5A8A9D30 6BCF67ED 91F9E672 5B4758C0 22E0B1EF 4275BF7B" +
                            "6C5BFC11 D45F9088 B941F54E B1E59BB8 BC39A0BF 12307F5C" +
                            "4FDB70C5 81B23F76 B63ACAE1 CAA6B790 2D525267 35488A0E" +
                            "F13C6D9A 51BFA4AB 3AD83477 96524D8E F6A167B5 A41825D9" +
                            "67E144E5 14056425 1CCACB83 E6B486F6 B3CA3F79 71506026" +
                            "C0B857F6 89962856 DED4010A BD0BE621 C3A3960A 54E710C3" +
                            "75F26375 D7014103 A4B54330 C198AF12 6116D227 6E11715F" +
                            "693877FA D7EF09CA DB094AE9 1E1A1597"
            )),
            new BigInteger(1, Hex.decode(
                    "3FB32C9B 73134D0B 2E775066 60EDBD48 4CA7B18F 21EF2054" +
                            "07F4793A 1A0BA125 10DBC150 77BE463F FF4FED4A AC0BB555" +
                            "BE3A6C1B 0C6B47B1 BC3773BF 7E8C6F62 901228F8 C28CBB18" +
                            "A55AE313 41000A65 0196F931 C77A57F2 DDF463E5 E9EC144B" +
                            "777DE62A AAB8A862 8AC376D2 82D6ED38 64E67982 428EBC83" +
                            "1D14348F 6F2F9193 B5045AF2 767164E1 DFC967C1 FB3F2E55" +
                            "A4BD1BFF E83B9C80 D052B985 D182EA0A DB2A3B73 13D3FE14" +
                            "C8484B1E 052588B9 B7D2BBD2 DF016199 ECD06E15 57CD0915" +
                            "B3353BBB 64E0EC37 7FD02837 0DF92B52 C7891428 CDC67EB6" +
                            "184B523D 1DB246C3 2F630784 90F00EF8 D647D148 D4795451" +
                            "5E2327CF EF98C582 664B4C0F 6CC41659"
            )),
            256);

    /**
     * Maps a domain-parameter id to a spec. Ids 0x00 to 0x02 return the shared DH constants, and
     * ids 0x08 to 0x12 return a new ECGenParameterSpec that names a curve.
     */
    public static AlgorithmParameterSpec getStandardDomainParameter(int id) {
        // Ids outside 0..31 fail with an "out of range" message. Ids inside that range but with no
        // case, such as 0x03 to 0x07 or 0x13 to 0x1F, fall through to the RFU error below.
        if (id < 0 || id > 31)
            throw new InvalidParameterException("id " + id + " is out of range");

        switch (id) {
            case 0x00:
                return DHParameterSpec0;

            case 0x01:
                return DHParameterSpec1;

            case 0x02:
                return DHParameterSpec2;

            case 0x08:
                return new ECGenParameterSpec("secp192r1");

            case 0x09:
                return new ECGenParameterSpec("brainpoolp192r1");

            case 0x0A:
                return new ECGenParameterSpec("secp224r1");

            case 0x0B:
                return new ECGenParameterSpec("brainpoolp224r1");

            case 0x0C:
                return new ECGenParameterSpec("secp256r1");

            case 0x0D:
                return new ECGenParameterSpec("brainpoolp256r1");

            case 0x0E:
                return new ECGenParameterSpec("brainpoolp320r1");

            case 0x0F:
                return new ECGenParameterSpec("secp384r1");

            case 0x10:
                return new ECGenParameterSpec("brainpoolp384r1");

            case 0x11:
                return new ECGenParameterSpec("brainpoolp512r1");

            case 0x12:
                return new ECGenParameterSpec("secp521r1");
        }

        throw new InvalidParameterException("id " + id + " is RFU");
    }

    /**
     * Returns true only if the spec equals one of the standard sets. DH specs are compared with
     * ids 0x00 to 0x02 by p and g. EC specs are first converted to a
     * java.security.spec.ECParameterSpec and then compared with the curves for ids 0x08 to 0x12.
     * Any other spec type gives false.
     */
    public static boolean isStandardDomainParameter(AlgorithmParameterSpec paramSpec) {
        DHParameterSpec dhparamSpec = null;

        if (paramSpec instanceof DHParameterSpec) dhparamSpec = (DHParameterSpec) paramSpec;

        if (dhparamSpec != null) {
            for (int id = 0x00; id <= 0x02; id++) {
                DHParameterSpec testSpec = (DHParameterSpec) getStandardDomainParameter(id);

                if (equalDHParameterSpecs(testSpec, dhparamSpec)) return true;
            }
        }

        ECParameterSpec ecparamSpec = null;

        // The three checks convert the EC forms that may arrive: a curve name, a JCA spec, or a
        // Bouncy Castle spec. Each is converted to the JCA form so that one comparison covers all
        // of them.
        if (paramSpec instanceof ECGenParameterSpec) ecparamSpec = getECParamsFromGen((ECGenParameterSpec) paramSpec);

        if (paramSpec instanceof ECParameterSpec) ecparamSpec = (ECParameterSpec) paramSpec;

        if (paramSpec instanceof org.bouncycastle.jce.spec.ECParameterSpec) {
            ecparamSpec = EC5Util.convertSpec(
                    EC5Util.convertCurve(((org.bouncycastle.jce.spec.ECParameterSpec) paramSpec).getCurve(), null),
                    (org.bouncycastle.jce.spec.ECParameterSpec) paramSpec
            );
        }

        if (ecparamSpec != null) {
            // The loop visits 0x08 to 0x12, which are exactly the ids that have EC cases, so
            // getECParamsFromId's cast always succeeds here.
            for (int id = 0x08; id <= 0x12; id++) {
                ECParameterSpec testSpec = getECParamsFromId(id);

                if (equalECParameterSpecs(testSpec, ecparamSpec)) return true;
            }
        }

        return false;
    }

    /**
     * When the flag is set, any standard set counts as contained even if it is missing from the
     * list. Otherwise each list entry is compared with equalAlgorithmSpecs, and an empty list
     * gives false.
     */
    public static boolean isContainedIn(List<AlgorithmParameterSpec> paramSpecList, AlgorithmParameterSpec paramSpec, boolean checkForStandardDomainParameters) {
        if (checkForStandardDomainParameters && isStandardDomainParameter(paramSpec)) {
            return true;
        }

        for (AlgorithmParameterSpec algorithmParameterSpec : paramSpecList) {
            if (equalAlgorithmSpecs(algorithmParameterSpec, paramSpec)) return true;
        }

        return false;
    }

    /**
     * Decodes the encoded point on the given curve and then applies the equation check below.
     */
    public static boolean isPointOnCurve(byte[] encodedPt, ECCurve curve) {
        return isPointOnCurve(curve.decodePoint(encodedPt), curve);
    }

    /**
     * Converts the point to affine coordinates and tests y^2 = x^3 + a*x + b with the curve's own
     * field arithmetic.
     */
    public static boolean isPointOnCurve(ECPoint pt, ECCurve curve) {
        ECFieldElement x = pt.normalize().getXCoord();
        ECFieldElement y = pt.normalize().getYCoord();

        // Find a and b of the elliptic curve equation (y^2 = x^3 + a*x + b)
        ECFieldElement a = curve.getA();
        ECFieldElement b = curve.getB();

        // verify if pt is on the curve
        ECFieldElement y2 = y.multiply(y);
        ECFieldElement x3 = x.multiply(x).multiply(x);
        ECFieldElement ax = a.multiply(x);
        ECFieldElement x3_ax_b = x3.add(ax).add(b);

        return y2.equals(x3_ax_b);
    }

    /**
     * Only valid for ids 0x08 to 0x12. A DH id makes the cast throw ClassCastException, and an
     * unassigned id throws InvalidParameterException.
     */
    protected static ECParameterSpec getECParamsFromId(int id) {
        return getECParamsFromGen((ECGenParameterSpec) getStandardDomainParameter(id));
    }

    /**
     * Looks up the curve name in Bouncy Castle's named-curve table and converts the result into
     * the JCA curve and spec types.
     */
    private static ECParameterSpec getECParamsFromGen(ECGenParameterSpec spec) {
        ECNamedCurveParameterSpec bc = ECNamedCurveTable.getParameterSpec(spec.getName());
        return EC5Util.convertSpec(EC5Util.convertCurve(bc.getCurve(), null), bc);
    }

    /**
     * Equal only when both specs are DH specs with the same p and g, or both convert to EC specs
     * that equal each other. A DH spec paired with an EC spec, or any other spec type, gives
     * false.
     */
    protected static boolean equalAlgorithmSpecs(AlgorithmParameterSpec a, AlgorithmParameterSpec b) {
        if (a instanceof DHParameterSpec && b instanceof DHParameterSpec) {
            return equalDHParameterSpecs((DHParameterSpec) a, (DHParameterSpec) b);
        }

        ECParameterSpec aECParameterSpec = null;
        ECParameterSpec bECParameterSpec = null;

        if (a instanceof ECGenParameterSpec) aECParameterSpec = getECParamsFromGen((ECGenParameterSpec) a);
        if (a instanceof org.bouncycastle.jce.spec.ECParameterSpec) {
            aECParameterSpec = EC5Util.convertSpec(
                    EC5Util.convertCurve(((org.bouncycastle.jce.spec.ECParameterSpec) a).getCurve(), null),
                    (org.bouncycastle.jce.spec.ECParameterSpec) a
            );
        }
        if (a instanceof ECParameterSpec) aECParameterSpec = (ECParameterSpec) a;

        if (b instanceof ECGenParameterSpec) bECParameterSpec = getECParamsFromGen((ECGenParameterSpec) b);
        if (b instanceof ECParameterSpec) bECParameterSpec = (ECParameterSpec) b;
        if (b instanceof org.bouncycastle.jce.spec.ECParameterSpec) {
            bECParameterSpec = EC5Util.convertSpec(
                    EC5Util.convertCurve(((org.bouncycastle.jce.spec.ECParameterSpec) b).getCurve(), null),
                    (org.bouncycastle.jce.spec.ECParameterSpec) b
            );
        }

        if (aECParameterSpec != null && bECParameterSpec != null) {
            return equalECParameterSpecs(aECParameterSpec, bECParameterSpec);
        }

        return false;
    }

    /**
     * Compares only g and p. The private-value length is ignored, so DHParameterSpec0 with its
     * 160-bit length equals a spec with the same p and g and any other length.
     */
    protected static boolean equalDHParameterSpecs(DHParameterSpec a, DHParameterSpec b) {
        if (a == b) return true;
        if (!Objects.equals(a.getG(), b.getG())) return false;
        return Objects.equals(a.getP(), b.getP());
    }

    /**
     * Two specs are equal when curve, generator, order and cofactor all match. The same instance
     * passed twice returns true immediately.
     */
    protected static boolean equalECParameterSpecs(ECParameterSpec a, ECParameterSpec b) {
        if (a == b) return true;
        if (!a.getCurve().equals(b.getCurve())) return false;
        if (!a.getGenerator().equals(b.getGenerator())) return false;
        if (!a.getOrder().equals(b.getOrder())) return false;
        return a.getCofactor() == b.getCofactor();
    }
}
