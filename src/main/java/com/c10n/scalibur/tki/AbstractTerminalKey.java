package com.c10n.scalibur.tki;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.cvcert.CVCertificate;
import com.c10n.utilities.coder.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Abstract class that implements generic helper methods and
 * the access methods that only differ in the chosen parameters.
 *
 */
public abstract class AbstractTerminalKey implements TerminalKeyInterface<String> {

    /**
     * Suffix appended to private key aliases for look-up purposes
     */
    protected static final String PRIVATE_SUFFIX = "_priv";

   /**
     * Suffix appended to public key aliases for look-up purposes
     */
    protected static final String PUBLIC_SUFFIX = "_pub";

    /**
     * Get an identifier for a given CVCertifacte.
     *
     * SHA-1 hash of the complete publicKey (incl. domainParameters)
     * is computed and used as identifier.
     * This parameter can be used to identify matching certificate-key-pairs
     * @param certificate CVCertifacte to be examined
     * @return identifier
     * @throws TkiException thrown in case of a failure
     */
    public static String getKeyIdentifier(final CVCertificate certificate) throws TkiException {
        // The identifier depends only on the certificate's public key, so a certificate and the
        // stored key it was issued for resolve to the same identifier.
        return getKeyIdentifier(certificate.getCVPublicKey());
    }

    /**
     * Get an identifier for a given PublicKey
     *
     * Method works for both ECC and RSA keys.
     * SHA-1 hash of the complete publicKey (incl. domainParameters)
     * is computed and used as identifier.
     * This parameter can be used to identify matching certificate-key-pairs.
     * @param publicKey PublicKey Object to examined
     * @return identifier
     * @throws TkiException thrown in case of a failure
     */
    public static String getKeyIdentifier(final PublicKey publicKey) throws TkiException {
        String algorithm = "";
        // The algorithm name is picked from the key type. An EC key and an RSA key each get a
        // SHA-256 variant.
        if (publicKey instanceof ECPublicKey) algorithm = "SHA256WithECDSA";
        if (publicKey instanceof RSAPublicKey) algorithm = "SHA256WithRSA";
        try {
            return getKeyIdentifier(new CVPublicKey(publicKey, algorithm, true));
        } catch (ASN1Exception | IOException ex) {
            // ASN.1 and I/O failures are both reported as TkiException, so callers see one
            // exception type.
            throw new TkiException("can not compute Key identifier:" + ex.getCause(), ex);
        }
    }

    /**
     * Get an identifier for a given CVPublicKey.
     *
     * SHA-1 hash of the complete publicKey (incl. domainParameters)
     * is computed and used as identifier.
     * This parameter can be used to identify matching certificate-key-pairs
     * @param cvPublicKey CVPublicKey which is to be examined
     * @return identifier
     * @throws TkiException thrown in case of a failure
     */
    protected static String getKeyIdentifier(final CVPublicKey cvPublicKey) throws TkiException {
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("SHA-1");

            /**
             * Using publicKeyParams and including those in the Hash
             */
            cvPublicKey.publicKeyParam.setDynamicTag(new ParsedTag(0x86));
            // Only the DER encoding of publicKeyParam is hashed, not the whole CVPublicKey
            // structure.
            messageDigest.update(DEREncoder.encode(cvPublicKey.publicKeyParam));
            // SHA-1 gives 20 bytes, so the identifier is always 40 hex characters.
            return Hex.encode(messageDigest.digest());
        }  catch (NoSuchAlgorithmException | ASN1Exception | IOException ex) {
            throw new TkiException(ex);
        }
    }


 /* Method to create Dummy X509-V3 Certificate.
  *
  * Should only be used for representational purposes.
  * If no X509Certificate is available which matches your KeyPair,
  * You can create a dummy self-signed certificate by executing
  * this method.
  *
  * @param keyPair The KeyPair which you want to generate a Certificate for.
  * @param signatureAlgorithm The signature algorithm to apply (e.g. SHA256WithECDSA)
  * @param provider The provider to use for cryptographic operations
  * @return A self-signed X509Certificate for the given KeyPair.
  * @throws CertificateException in case of problems.
  */
    protected X509Certificate buildSelfSignedCertificate(final KeyPair keyPair, final String signatureAlgorithm, final Provider provider) throws CertificateException {

        // set period of time the certificate is valid
        final Date startDate = new Date(); // time from which certificate is valid
        // 92275200000 ms / 86400000 ms per day = 1068 days of validity from now.
        final Date expiryDate = new Date(startDate.getTime() + 92275200000L); // time after which certificate is not valid

        // build subject and issuer - names, we don't care much
        final X500Name issuer = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "TerminalKeyInterfaceSelfSigned")
                .build();
        // Issuer and subject are the same name, which makes the certificate self-signed.
        final X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "TerminalKeyInterfaceSelfSigned")
                .build();

        // initialize certificate builder
        final X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
                issuer, BigInteger.ZERO, startDate, expiryDate, subject,keyPair.getPublic());
        try {
            final JcaX509ExtensionUtils jcaX509ExtensionUtils = new  JcaX509ExtensionUtils();
            final SubjectKeyIdentifier subjectKeyIdentifier = jcaX509ExtensionUtils.createSubjectKeyIdentifier(keyPair.getPublic());
            certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, subjectKeyIdentifier);
            certificateBuilder.addExtension(Extension.subjectKeyIdentifier, true, subjectKeyIdentifier);
            // The certificate is signed with the private key of the pair it certifies.
            final ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(keyPair.getPrivate());
            // The converter asks for the provider registered as "BC" by name, whatever the
            // provider argument is. BC must therefore be registered with Security.
            final JcaX509CertificateConverter x509CertificateConverter = new JcaX509CertificateConverter().setProvider("BC");

            return x509CertificateConverter.getCertificate(certificateBuilder.build(contentSigner));
        } catch (NoSuchAlgorithmException | CertIOException | OperatorCreationException | CertificateException e) {
            throw new CertificateException("Unable to create Certificate: " + e.getCause(), e);
        }
    }

    /**
     * The prepare hooks do nothing by default. Subclasses override the ones their backend needs.
     */
    @Override
    public void prepareSigning() throws TkiException {

    }

    @Override
    public void prepareGeneration() throws TkiException {

    }

    @Override
    public void prepareDeletion() throws TkiException {

    }

    @Override
    public void preparePublicKeyExtraction() throws TkiException {

    }

    /**
     * Signs with the key of the given certificate, using the algorithm given by its OID.
     */
    public byte[] sign(final byte[] hash, final CVCertificate certificate, final ObjectIdentifier algorithmId) throws TkiException, KeyHandlingException {
        // Passing null params means no AlgorithmParameterSpec is set on the signature.
        return sign(hash, certificate, algorithmId, null);
    }

    /**
     * Signs with the key of the given certificate, using the named algorithm.
     */
    public byte[] sign(final byte[] message, final CVCertificate certificate, final String algorithm) throws TkiException, KeyHandlingException, SignatureException {
        return  sign(message, certificate, algorithm, null);
    }

    /**
     * Signs with the key of the given certificate, using the named algorithm and parameters.
     */
    public byte[] sign(final byte[] message, final CVCertificate certificate, final String algorithm, final AlgorithmParameterSpec params) throws TkiException, KeyHandlingException, SignatureException {
        // Every certificate-based variant ends here. The certificate is reduced to its key
        // identifier, and the String-identifier sign of the subclass does the work.
        return sign(message, getKeyIdentifier(certificate), algorithm, params);
    }

   /**
    * Maps the signature algorithm OID to a Java algorithm name and signs with the key of the given certificate.
    */
    public byte[] sign(final byte[] hash, final CVCertificate certificate, final ObjectIdentifier algorithmId, final AlgorithmParameterSpec params) throws TkiException, KeyHandlingException, SignatureException {
        String javaSignatureAlgorithm;
            // Only the seven OIDs below are mapped. Any other OID throws TkiException before a key
            // is looked up.
            switch (algorithmId.toString()) {

            case "0.4.0.127.0.7.2.2.2.1.1":
                javaSignatureAlgorithm = "SHA1WithRSA";
                break;
            case "0.4.0.127.0.7.2.2.2.1.2":
                javaSignatureAlgorithm = "SHA256WithRSA";
                break;
            case "0.4.0.127.0.7.2.2.2.1.3":
                javaSignatureAlgorithm = "SHA1WithRSAandMGF1";
                break;
            case "0.4.0.127.0.7.2.2.2.1.4":
                javaSignatureAlgorithm = "SHA256WithRSAandMGF1";
                break;
            case "0.4.0.127.0.7.2.2.2.2.1":
                javaSignatureAlgorithm = "SHA1WithECDSA";
                break;
            case "0.4.0.127.0.7.2.2.2.2.2":
                javaSignatureAlgorithm = "SHA224WithECDSA";
                break;
            case "0.4.0.127.0.7.2.2.2.2.3":
                javaSignatureAlgorithm = "SHA256WithECDSA";
                break;
            default:
                throw new TkiException("OID not supported");
        }
        // This is the String-algorithm overload, which resolves the key identifier from the
        // certificate.
        return sign(hash, certificate, javaSignatureAlgorithm, params);
    }

   /**
    * Deletes the key matching the given certificate.
    */
    public void deleteKey(final CVCertificate certificate) throws TkiException, KeyHandlingException {
        deleteKey(getKeyIdentifier(certificate));
    }

   /**
    * Deletes the key matching the given public key.
    */
    public void deleteKey(final PublicKey publicKey) throws TkiException, KeyHandlingException {
        deleteKey(getKeyIdentifier(publicKey));
    }

   /**
    * Returns the public key matching the given certificate.
    */
    public PublicKey getPublicKey(final CVCertificate certificate) throws TkiException, KeyHandlingException {
        return getPublicKey(getKeyIdentifier(certificate));
    }

  /**
    * Signs with the key and the algorithm given by the certificate.
    */
    public byte[] sign(final byte[] hashArray, final CVCertificate certificate) throws TkiException, KeyHandlingException, SignatureException {
        // The algorithm is taken from the OID in the certificate's own public key, so the caller
        // does not choose it.
        return sign(hashArray, certificate, certificate.getCVPublicKey().objectIdentifier);
    }
}
