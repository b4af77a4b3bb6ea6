package com.c10n.scalibur.tki;

import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generic Interface to describe your terminal key.
 *
 * The Interface exposes functions to generate, delete, and use Asymmetric
 * keys.
 *
 */
public interface TerminalKeyInterface<KeyIdentifierType> extends AutoCloseable {

    /**
     * Invoke Signature of an Object with a keyPair.
     *
     * The object can either be a Hash or a message itself depending on the implementation.
     *
     * @param messageOrHash Byte array to be signed.
     * @param keyIdentifier identifier of keyPair for signature creation.
     * @param algorithm Signature Algorithm to be used (e.g. SHA256WithECDSA).
     * @param params AlgorithmParameterSpec (currently used for RSAPssParamSpec)
     * @throws TkiException in case of general exceptions.
     * @throws KeyHandlingException if keyPair is not found.
     * @throws SignatureException in case of a signature generation failure.
     * @return Signature of the hash.
     */
    byte[] sign(byte[]  messageOrHash, KeyIdentifierType keyIdentifier, String algorithm, AlgorithmParameterSpec params) throws TkiException, KeyHandlingException, SignatureException;

    /**
     * Prepares the Interface for generating a new keypair.
     *
     * Call it in order to prepare the interface for key pair generation.
     *
     * @throws TkiException in case of preparation failures..
     */
    void prepareGeneration() throws TkiException;

    /**
     * Generates a Keypair.
     *
     * @param algorithm    the algorithm used to generate the KeyPair.
     * @param params       the (optional) algorithm parameters.
     * @throws TkiException        in case of a general exception.
     * @throws KeyHandlingException if the key could not be generated
     * @return              The Public key and the identifier
     */
    IdentifierAndKey<KeyIdentifierType> generateKeyPair(String algorithm, AlgorithmParameterSpec params) throws TkiException, KeyHandlingException;

    /**
     * Prepares the Interface for deleting a key.
     *
     * Call it in order to prepare the interface for the deletion of a key.
     *
     * @throws TkiException in case of delete process failures.
     */
    void prepareDeletion() throws TkiException;

    /**
     * Deletes a key.
     *
     * @param keyIdentifier unique identifier of the key to be deleted
     * @throws TkiException in case of delete process failures.
     * @throws KeyHandlingException if the key identifier is invalid or no key could be found
     */
    void deleteKey(KeyIdentifierType keyIdentifier) throws TkiException, KeyHandlingException;

    /**
     * Prepares the Interface for the extraction of public keys.
     *
     * Call it in order to prepare the interface for public key extraction.
     *
     * @throws TkiException in case of errors.
     */
    void preparePublicKeyExtraction() throws TkiException;

    /**
     * Get the public key of a given keyIdentifier.
     *
     * @param publicKeyIdentifier unique identifier of the key to be extracted
     * @return              The Public Key
     * @throws TkiException in case of general exceptions.
     * @throws KeyHandlingException if the key identifier is invalid or no key could be extracted.
     */
    PublicKey getPublicKey(KeyIdentifierType publicKeyIdentifier) throws TkiException, KeyHandlingException;

    /**
     * prepares the Signing function.
     *
     * @throws TkiException in case of preparation failures.
     */
    void prepareSigning() throws TkiException;

    /**
     * Clear the credential from the TerminalKeyInterface
     */
    void clearCredentials();

    /**
     * This Method closes the connection to a TerminalKey.
     *
     * @throws Exception Should throw an exception if un-clean or un-sequent
     * close operations are used.
     */
    @Override
    void close() throws Exception;

    /**
     * Tuple of a public key and an identifier.
     *
     * variable types are not specified.
     *
     */
    class IdentifierAndKey<KeyHandlerType> {
        /**
         * public Key.
         */
        public PublicKey key;

        /**
         * Identifier for Object referencing (private) key.
         */
        public KeyHandlerType identifier;

        /**
         * Tuple to represent the public key of an Asymmetric KeyPair and one
         * of it's many identifiers.
         *
         * Attributes are publicly accessible.
         *
         * @param publicKey The public key
         * @param identifier A key identifier which fits to the KeyHandling implementation.
         */
        public IdentifierAndKey(final PublicKey publicKey, final KeyHandlerType identifier) {
            // Both values are stored by reference and without null checks. Because the fields are
            // public, either one can be reassigned after construction. In the key-store and
            // abstract implementations, the identifier is the 40-character hex SHA-1 key
            // identifier, and sign, deleteKey and getPublicKey take that same value back.
            key = publicKey;
            // The identifier type has to match the KeyIdentifierType of the interface that
            // produced it, or it cannot be passed back to that implementation.
            this.identifier = identifier;
        }
    }
}
