package com.c10n.scalibur.tki;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java KeyStore-Based Implementation of terminal key Interface.
 * <p>
 * This Implementation provides a file-based soft-key implementation for terminal keys.
 * Keys can be generated, deleted, or used with the provided interface.
 * <p>
 * If a key has been generated this implementation also generated a self-signed dummy certificate
 * (see: {@link #buildSelfSignedCertificate(KeyPair, String, Provider)}). The matching key, certificate tuple
 * is persisted in the local keyStore file.
 * <p>
 * All persisted keys (including certificates) are thereby protected by the given password which
 * has to be provided to the interface during instance creation.
 * <p>
 * In order to use the implementations in conjunction with android please consider the filename and password handling.
 * Persistent writing and reading could fail on infrastructures with limited access rights.
 *
 */
public class TerminalKeyStore extends AbstractTerminalKey {

    final Logger logger = LoggerFactory.getLogger(TerminalKeyStore.class);

    /**
     * Used to indicate keystore state.
     */
    private boolean open = false;

    /**
     * Scalibur keyStoreFileName name.
     * File-Name used to point the location of the keyStore
     */
    private String keyStoreFileName;

    /**
     * Char-Array used biggest flexibility.
     */
    private char[] password = null;

    /**
     * Java-Type representation of keystore Object.
     */
    private KeyStore keyStore = null;

    /**
     *
     * @param keyStoreFileName the file name used to access the desired java keyStore
     * @param password password used for access and management of keyStores
     */
    public TerminalKeyStore(final String keyStoreFileName, final char[] password) {
        this.keyStoreFileName = keyStoreFileName;
        this.password = password;
    }

    /**
     * Opens the keyStore which back this Implementation.
     * <p>
     * After having initialised the Terminal Key Interface with filename and password this
     * method should be called first in order to load the BKS into the running instance.
     *
     * @throws TkiException if key/cert access/generation fails; is file readable?
     */
    public void open() throws TkiException {
        try {
            try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFileName)) {
                keyStore = KeyStore.getInstance("BKS", "BC");
                keyStore.load(keyStoreStream, password);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | NoSuchProviderException ex) {
            throw new TkiException("Unable not open KeyStores. ", ex);
        }
        open = true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * If open flag has not been set a call of open() is performed.
     * <p>
     * If the Signature generation fails a SignatureException will be thrown. The thrown
     * exception carries the cause of the signature failure.
     *
     * @param hash          the object to be signed
     * @param keyIdentifier the identifier of the private key which is used for the signature creation
     * @param algorithm     the signing algorithm to be used, e.g. "SHA256WithECDSA"
     * @param params        (Optional) Algorithm parameters used for the siging method. Set to null to omit.
     * @throws TkiException        in case of general errors
     * @throws KeyHandlingException in case of missing key or keyStore Exceptions.
     * @throws SignatureException   in case of a signature generation failure.
     * @return The signature byte array.
     */
    @Override
    public byte[] sign(final byte[] hash, final String keyIdentifier, final String algorithm, final AlgorithmParameterSpec params) throws TkiException, KeyHandlingException, SignatureException {
        if (!isOpen()) {
            open();
        }

        PrivateKey signatureKey = null;
        try {
            signatureKey = (PrivateKey) keyStore.getKey(keyIdentifier + PRIVATE_SUFFIX, password);
            if (null == signatureKey) {
                throw new KeyHandlingException("Unable to find private Key.", keyIdentifier);
            }
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new KeyHandlingException("Unable to find private Key.", e, keyIdentifier);
        }

        Signature signature = null;
        try {
            signature = Signature.getInstance(algorithm, "BC");

            signature.initSign(signatureKey, new SecureRandom());

            if (null != params) {
                signature.setParameter(params);
            }
            signature.update(hash);

            return signature.sign();

        } catch (java.security.SignatureException | NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
            throw new SignatureException("Unable to create signature.", ex);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * If open flag has not been set a call of open() is performed.
     * An RSA or EC keyPair is generated using the KeyPairGenerator of BC.
     * <p>
     * The key is automatically persisted, if successfully generated.
     * In order to store the key a self-signed certificate is generated (see method: {@link #buildSelfSignedCertificate(KeyPair, String, Provider)})
     * so Java can store the key in a proper type-save form (according to Java/BC type requirements).
     * The naming scheme is the following: keyIdentifier + PRIVATE_SUFFIX, certIdentifier + PUBLIC_SUFFIX.
     *
     * @param algorithm the algorithm used to generate the KeyPair ("RSA" or "EC").
     * @param params    parameters used to initialise the key generator.
     * @return The Key, which has been generated and the associated keyIdentifier.
     * @throws TkiException        in case of general errors
     * @throws KeyHandlingException Similar to other implementations {@code KeyHandlingException}
     *                             terminal Key interface wrapps the exception which is thrown by the key generator.
     */
    @Override
    public TerminalKeyInterface.IdentifierAndKey<String> generateKeyPair(final String algorithm, final AlgorithmParameterSpec params) throws TkiException, KeyHandlingException {
        if (!isOpen()) {
            open();
        }

        // obtain signature algorithm for dummy certificate
        String signatureAlgorithm = null;
        switch (algorithm) {
            case "RSA":
                signatureAlgorithm = "SHA1WithRSA";
                break;
            case "EC":
                signatureAlgorithm = "SHA1WithECDSA";
                break;
            default:
                throw new TkiException("Algorithm not supported.");
        }

        KeyPairGenerator kpg = null;
        try {
            // now kick off the generation
            kpg = KeyPairGenerator.getInstance(algorithm, "BC");
            // without parameters the generator keeps its defaults
            if (null != params) {
                kpg.initialize(params);
            }

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException ex) {
            System.out.println(ex);
            throw new KeyHandlingException("Unable to generate keypair.", ex);
        }

        final KeyPair kp = kpg.generateKeyPair();

        if (null == kp) {
            throw new KeyHandlingException("No key has been generated");
        }

        final String certIdentifier = (getKeyIdentifier(kp.getPublic()));
        X509Certificate cert = null;
        try {
            cert = buildSelfSignedCertificate(kp, signatureAlgorithm, Security.getProvider("BC"));
        } catch (java.security.cert.CertificateException e) {
            throw new TkiException("Unable to create dummy self-signed certificate", e);
        }
        // now is the key-store try / catch time ...
        try (FileOutputStream keyStoreStream = new FileOutputStream(keyStoreFileName)) {
            // in java, you have to first write your certificate (this needs a key-pair to exist)
            Certificate[] chain = {cert};

            keyStore.setKeyEntry(certIdentifier + PRIVATE_SUFFIX, kp.getPrivate(), password, chain);

            keyStore.setCertificateEntry(certIdentifier + PUBLIC_SUFFIX, cert);
            keyStore.store(keyStoreStream, password);

            return new TerminalKeyInterface.IdentifierAndKey<>(kp.getPublic(), certIdentifier);
        } catch (KeyStoreException | NoSuchAlgorithmException | java.security.cert.CertificateException | IOException ex) {
            // Now is the time to clean the keyStore
            try {
                keyStore.deleteEntry(certIdentifier + PRIVATE_SUFFIX);
            } catch (KeyStoreException certEx) {
                // ignore better luck next time
            }
            throw new TkiException("Unable to save updated keyStore.", ex);
        }
    }

    @Override
    public void close() {
        keyStore = null;
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Deletes a key from the java keyStore which back this implemenation.
     * <p>
     * In order to delete a key it has do be identified using unique key Identifier.
     * Since the implementation is a soft-key implementation it might provide more than one of
     * this kind of identifiers (see: {@link IdentifierAndKey}).
     * <p>
     * Prior to any delete operation the given keyIdentifier it verified (if key can be found).
     * If the private key can not be found, e.g. not part of the keyStore, a KeyHandlingException is thrown.
     * <p>
     * {@code deleteKey(...)} will attempt to open the keyStore if the open flag is not set.
     *
     * @param keyIdentifier the key identifier of the key to be deleted
     * @throws TkiException        general exception if the delete process fails
     * @throws KeyHandlingException if the given keyIdentifier can not be resolved to a key
     */
    @Override
    public void deleteKey(final String keyIdentifier) throws TkiException, KeyHandlingException {
        if (!isOpen()) {
            open();
        }
        try {
            if (!keyStore.isKeyEntry(keyIdentifier + PRIVATE_SUFFIX)) {
                throw new KeyHandlingException("Unable to find private key to ditch.", keyIdentifier);
            }
        } catch (KeyStoreException e) {
            throw new KeyHandlingException("Unable to find private key to ditch.", e, keyIdentifier);
        }

        try (FileOutputStream fos = new FileOutputStream(keyStoreFileName)) {
            keyStore.deleteEntry(keyIdentifier + PRIVATE_SUFFIX);
            // removal is easier then adding. we just have to remove the PrivateKeyEntry, adding new stuff would require certificates!
            keyStore.deleteEntry(keyIdentifier + PUBLIC_SUFFIX);
            keyStore.store(fos, password);

        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | java.security.cert.CertificateException ex) {
            throw new TkiException("Unable to ditch the key.", ex);
        }
    }

    /**
     * Retrieve the public key associated with the given identifier.
     * <p>
     * Method returns the public key of a keyPair with the given identifier.
     * If the key identifier is unresolvable a KeyHandlingException is thrown.
     * <p>
     * {@code getPublicKey(...)} will attempt to open a keyStore if open flag is not set.
     *
     * @param keyIdentifier key identifier representing a keyPair on whiche the performed key functions operate
     * @return PublicKey Object of given keyPair
     * @throws TkiException        if the operation fails at all
     * @throws KeyHandlingException if the key identifier can not be resolved
     */
    @Override
    public PublicKey getPublicKey(final String keyIdentifier) throws TkiException, KeyHandlingException {
        if (!isOpen()) {
            open();
        }
        try {
            if (!keyStore.isCertificateEntry(keyIdentifier + PUBLIC_SUFFIX)) {
                throw new KeyHandlingException("Unable to find private key to ditch.", keyIdentifier);
            }
            return ((X509Certificate) keyStore.getCertificate(keyIdentifier + PUBLIC_SUFFIX)).getPublicKey();
        } catch (KeyStoreException e) {
            throw new KeyHandlingException("PublicKey not found.");
        }
    }

    /**
     * Wipes the keyStore password held by this instance.
     */
    @Override
    public void clearCredentials() {
        Arrays.fill(password, '\u0000');
        password = null;
    }
}
