package com.c10n.scalibur.tki;

import com.c10n.asn1.ASN1Exception;
import com.c10n.cvcert.CVCertificate;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the TerminalKeyInterface for non-persistent in-memory consumption of KeyPairs.
 *
 * Operates on an internal KeyPair which is provided by the application.
 * Not meant to be used in productive environment.
 *
 */
public class SimpleTerminalKey extends AbstractTerminalKey {

    final Logger logger = LoggerFactory.getLogger(SimpleTerminalKey.class);

    boolean open = false;

    KeyPair keyPair = null;

    /**
     * Non-persistent TerminalKey Impemention.
     *
     * This implementation is highly discouraged for productive use.
     *
     * @param key private key consumed (supported Key-Types: RSA and ECDSA)
     * @param certificate CVCerticate to bind to key
     * @throws KeyHandlingException if the binding of key and cert fails.
     */
    public SimpleTerminalKey(final PrivateKey key, final CVCertificate certificate) throws KeyHandlingException {
        PublicKey publicKey = null;
        try {
            // The curve parameters are taken from the EC private key to build the public key from
            // the certificate.
            if (key instanceof ECPrivateKey) {
                // this one is extracting the EC Parameters out of the private key
                publicKey = certificate.getCVPublicKey().getPublicKey(((ECPrivateKey) key).getParams());
            } else {
                // For non-EC keys, the certificate's public key is built without outside
                // parameters.
                publicKey = certificate.getCVPublicKey().getPublicKey();
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | ASN1Exception ex) {
            // All four extraction failures are wrapped into one KeyHandlingException.
            throw new KeyHandlingException("unable to extract publickey from CVCertificate!", ex);
        }

        keyPair = new KeyPair(publicKey, key);
    }

    /**
     * Non-persistent TerminalKey Impemention.
     *
     * This implementation is highly discouraged for productive use.
     *
     * @param keyPair keyPair to be consumed.
     */
    public SimpleTerminalKey(final KeyPair keyPair) {
        // The pair is kept as given and not copied.
        this.keyPair = keyPair;
    }


    @Override
    public byte[] sign(final byte[] hashArray, final String keyIdentifier, final String algorithm, final AlgorithmParameterSpec params) throws TkiException, KeyHandlingException, SignatureException {
        // keyIdentifier is not used. Every call signs with the single private key held by this
        // instance.
        Signature signature = null;
        try {
            // This requires the "BC" provider to be registered. Otherwise NoSuchProviderException
            // turns into SignatureException.
            signature = Signature.getInstance(algorithm, "BC");
            if (null != params) {
              // The parameters are applied before initSign here.
              signature.setParameter(params);
            }
            signature.initSign(keyPair.getPrivate());
            signature.update(hashArray);

            return signature.sign();
        } catch (NoSuchAlgorithmException | java.security.SignatureException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchProviderException ex) {
            // The failure is logged here and also rethrown, so callers that log too will see it
            // twice.
            logger.error("Unable to create signature", ex);
            throw new SignatureException("Unable to create signature", ex);
        }
    }

    @Override
    public IdentifierAndKey<String> generateKeyPair(final String algorithm, final AlgorithmParameterSpec params) throws TkiException, KeyHandlingException {
        // This always throws. This class only works with the key pair it was given.
        throw new TkiException("key generation not supported by SimpleTerminalKey.");
    }

    @Override
    public void deleteKey(final String keyIdentifier) throws TkiException, KeyHandlingException {
        // This always throws. Nothing is removed.
        throw new TkiException("deletion not supported by SimpleTerminalKey.");
    }

    @Override
    public void close() throws Exception {
        // close() only delegates to clearCredentials(), and the key pair stays referenced
        // afterwards.
        clearCredentials();
    }

    @Override
    public PublicKey getPublicKey(final String keyIdentifier) throws TkiException, KeyHandlingException {
        // The identifier is ignored. The same public key is returned for any value, including
        // null.
        return keyPair.getPublic();
    }

    @Override
    public void clearCredentials() {
    }
}
