/*
 * Collects the inputs for a PaConfig: trust anchors, intermediate certificates, CRLs and a flag
 * for CRL checking. Each set stays null until its first add, and the clear methods put it back to
 * null. Trust anchors come in three ways. Self-signed certificates are checked for validity and
 * signature. Link certificates are checked by a path validation against the anchors and CRLs held
 * at that moment. KeyStore entries are taken without checks. build() packs intermediates and CRLs
 * into one BouncyCastle "Collection" CertStore and hands it, with the anchors and the flag, to a
 * new PaConfig.
 */
package com.c10n.scalibur.tr3110;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaConfigBuilder {
    final Logger logger = LoggerFactory.getLogger(PaConfigBuilder.class);

    /**
     * Null until the first anchor is added; verify() and build() pass it to PaConfig as it stands,
     * so it is null there when no anchor was ever added.
     */
    private Set<TrustAnchor> trustAnchors = null;
    private Set<X509Certificate> intermediateCertificates = null;
    private Set<X509CRL> crls = null;
    /**
     * Read by verify() when a link certificate is added, and passed by value into each PaConfig
     * that build() makes, so toggling it later does not change a PaConfig already built.
     */
    private boolean checkCRL = true;

    public PaConfigBuilder() {
    }

    /**
     * Adds each alias's certificate as an anchor without validity or self-signature checks; every
     * entry must hold an X509Certificate or the cast throws ClassCastException.
     */
    public PaConfigBuilder(KeyStore trustStore) throws KeyStoreException, InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        for (Enumeration<String> entries = trustStore.aliases(); entries.hasMoreElements(); ) {
            String alias = entries.nextElement();
            X509Certificate certificate = (X509Certificate) trustStore.getCertificate(alias);
            addTrustAnchorUnchecked(certificate);
        }
    }

    public PaConfigBuilder deactivateCRL() {
        checkCRL = false;
        return this;
    }

    public PaConfigBuilder activateCRL() {
        checkCRL = true;
        return this;
    }

    /**
     * A later add starts a fresh set; calling build() after this without adding anchors passes
     * null anchors.
     */
    protected PaConfigBuilder clearTrustAnchors() {
        trustAnchors = null;
        return this;
    }

    /**
     * Each loaded certificate goes through the checked path, so one expired or not self-signed
     * file aborts with its exception while anchors added before it stay in the set.
     */
    public PaConfigBuilder addTrustAnchors(File directory) throws InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, IOException {
        return addTrustAnchors(loadCertificates(directory));
    }

    public PaConfigBuilder addTrustAnchors(Set<X509Certificate> certificates) throws InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        for (X509Certificate cert : certificates) {
            addTrustAnchor(cert);
        }
        return this;
    }

    public PaConfigBuilder addTrustAnchor(X509Certificate certificate) throws InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // Throws a CertificateException subtype when the current time lies outside the
        // certificate's notBefore to notAfter range.
        certificate.checkValidity();
        // Verifying with the certificate's own public key passes only for a self-signed
        // certificate; one issued by another CA fails with SignatureException.
        certificate.verify(certificate.getPublicKey());
        return addTrustAnchorUnchecked(certificate);
    }

    /**
     * Package-private entry that skips validity and signature checks; the KeyStore constructor and
     * link certificates reach the set through here. Anchors are created with null name
     * constraints.
     */
    PaConfigBuilder addTrustAnchorUnchecked(X509Certificate certificate) throws InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        if (null == trustAnchors) {
            trustAnchors = new HashSet<>();
        }
        trustAnchors.add(new TrustAnchor(certificate, null));
        return this;
    }

    public PaConfigBuilder addTrustAnchor(String path) throws InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, IOException {
        return addTrustAnchor(new File(path));
    }

    public PaConfigBuilder addTrustAnchor(File path) throws InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, IOException {
        return addTrustAnchor(loadCertificate(path));
    }

    public PaConfigBuilder addLinkCertificateToTrustAnchors(String file) throws InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, IOException, InvalidKeyException, SignatureException, OperatorCreationException, CertPathValidatorException {
        return addLinkCertificateToTrustAnchors(new File(file));
    }

    public PaConfigBuilder addLinkCertificateToTrustAnchors(File file) throws InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, IOException, InvalidKeyException, SignatureException, OperatorCreationException, CertPathValidatorException {
        return addLinkCertificateToTrustAnchors(loadCertificate(file));
    }

    /**
     * The link certificate is validated against the anchors held now, so the anchor it chains to
     * must be added before it. With CRL checking on, CRLs must be added beforehand too, because
     * verify() only sees CRLs present at this moment. A failure throws before the certificate
     * joins the set.
     */
    public PaConfigBuilder addLinkCertificateToTrustAnchors(X509Certificate certificate) throws InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, CertificateException, SignatureException, OperatorCreationException, CertPathValidatorException {
        verify(certificate);
        return addTrustAnchorUnchecked(certificate);
    }

    protected PaConfigBuilder clearIntermediateCertificates() {
        intermediateCertificates = null;
        return this;
    }

    public PaConfigBuilder addIntermediateCertificates(File directory) throws CertificateException, NoSuchProviderException, IOException {
        return addIntermediateCertificates(loadCertificates(directory));
    }

    /**
     * Adds the certificates as they are, with no validity or signature check; they are only placed
     * in the CertStore that build() creates.
     */
    public PaConfigBuilder addIntermediateCertificates(Set<X509Certificate> intermediateCertificates) throws CertificateException, NoSuchProviderException, IOException {
        if (null == this.intermediateCertificates) {
            this.intermediateCertificates = new HashSet<>();
        }
        this.intermediateCertificates.addAll(intermediateCertificates);
        return this;
    }

    public PaConfigBuilder addIntermediateCertificate(String certificatePath) throws CertificateException, NoSuchProviderException, IOException {
        return addIntermediateCertificate(loadCertificate(certificatePath));
    }

    public PaConfigBuilder addIntermediateCertificate(X509Certificate intermediateCertificate) {
        if (null == intermediateCertificates) {
            intermediateCertificates = new HashSet<>();
        }
        intermediateCertificates.add(intermediateCertificate);
        return this;
    }

    protected PaConfigBuilder clearCRLS() {
        crls = null;
        return this;
    }

    /**
     * Loads every file ending in ".crl", in any letter case, and adds them together; a file that
     * does not parse aborts before any CRL from the directory is added.
     */
    public PaConfigBuilder addCRLs(File directory) throws CertificateException, NoSuchProviderException, CRLException, IOException {
        return addCRLs(loadCRLS(directory));
    }

    public PaConfigBuilder addCRLs(Set<X509CRL> crls) {
        if (null == this.crls) {
            this.crls = new HashSet<>();
        }
        this.crls.addAll(crls);
        return this;
    }

    public PaConfigBuilder addCRL(String crlPath) throws CertificateException, NoSuchProviderException, CRLException, IOException {
        return addCRL(loadCRL(crlPath));
    }

    public PaConfigBuilder addCRL(X509CRL crl) {
        if (null == crls) {
            crls = new HashSet<>();
        }
        System.out.println(crl);
        crls.add(crl);
        return this;
    }

    public static X509Certificate loadCertificate(String path) throws IOException, CertificateException, NoSuchProviderException {
        return loadCertificate(new File(path));
    }

    public static X509Certificate loadCertificate(File path) throws IOException, CertificateException, NoSuchProviderException {
        // Requesting provider "BC" throws NoSuchProviderException unless BouncyCastle is
        // registered as a JCA security provider.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");

        InputStream in = new FileInputStream(path);
        // generateCertificate reads one certificate from the stream; any further certificates in
        // the same file are ignored.
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);
        in.close();
        return certificate;
    }

    public static Set<X509Certificate> loadCertificates(File directory) throws IOException, CertificateException, NoSuchProviderException {
        Set<X509Certificate> certificates = new HashSet<>();

        // Accepts names whose text after the last dot is "cer" in any case: "root.CER" passes,
        // while "root.pem", "root.cer.bak" and a name with no dot are rejected.
        File[] certificateFiles = directory.listFiles((dir, name) -> {
            int extensionPosition = name.lastIndexOf('.');
            if (0 > extensionPosition)
                return false;
            switch (name.substring(extensionPosition + 1).toLowerCase()) {
                case "cer":
                    return true;
            }
            return false;
        });

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");
        for (File certificateFile : certificateFiles) {
            InputStream in = new FileInputStream(certificateFile);
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);
            in.close();

            // The HashSet keeps one copy of a certificate found in two files, since
            // X509Certificate equality compares encoded bytes.
            certificates.add(certificate);
        }

        return certificates;

    }

    private X509CRL loadCRL(String crlPath) throws CertificateException, NoSuchProviderException, CRLException, IOException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");
        InputStream in = new FileInputStream(crlPath);
        X509CRL x509CRL = (X509CRL) certificateFactory.generateCRL(in);
        in.close();
        return x509CRL;
    }

    private Set<X509CRL> loadCRLS(File directory) throws IOException, CertificateException, NoSuchProviderException, CRLException {
        Set<X509CRL> crls = new HashSet<>();

        // Same filter as in loadCertificates but for the "crl" extension, so "ca.CRL" passes and
        // "ca.crl.old" does not.
        File[] crlFiles = directory.listFiles((dir, name) -> {
            int extensionPosition = name.lastIndexOf('.');
            if (0 > extensionPosition)
                return false;
            switch (name.substring(extensionPosition + 1).toLowerCase()) {
                case "crl":
                    return true;
            }
            return false;
        });

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");
        for (File crlFile : crlFiles) {
            logger.debug("Loading CRL from file <{}>.", crlFile);
            InputStream in = new FileInputStream(crlFile);
            X509CRL x509CRL = (X509CRL) certificateFactory.generateCRL(in);
            in.close();

            crls.add(x509CRL);
        }

        return crls;
    }

    private void verify(X509Certificate certificate) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, OperatorCreationException, CertPathBuilderException, CertificateException, CertPathValidatorException {
        // The link certificate must be currently valid before any path check is tried.
        certificate.checkValidity();

        // The store holds only the candidate certificate and, when CRL checking is on, the CRLs;
        // intermediate certificates added earlier are not included here.
        Set<Object> trustStore = new HashSet<>();
        trustStore.add(certificate);
        if (checkCRL && null != crls) {
            trustStore.addAll(crls);
        }

        CertStore chainStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(trustStore), "BC");

        // A temporary PaConfig built from the current anchors does the validation and is dropped
        // once verify() returns or throws.
        PaConfig paConfig = new PaConfig(trustAnchors, chainStore, checkCRL);
        paConfig.verify(certificate);
    }

    public PaConfig build() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // A missing intermediate set is created empty, so intermediateCertificates is non-null
        // after any build().
        if (null == intermediateCertificates) {
            intermediateCertificates = new HashSet<>();
        }
        Set<Object> trustStore = new HashSet<>();
        trustStore.addAll(intermediateCertificates);
        // CRLs go into the store whenever any were added, even with checking off; the flag reaches
        // PaConfig separately.
        if (null != crls) {
            trustStore.addAll(crls);
        }

        CertStore chainStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(trustStore), "BC");
        return new PaConfig(trustAnchors, chainStore, checkCRL);
    }
}
