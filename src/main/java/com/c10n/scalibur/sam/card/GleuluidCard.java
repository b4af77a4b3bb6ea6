/*
 * Drives a SAM card laid out by GleuluidProfile: it wraps the trust-anchor, certificate and
 * config-data files in caching file objects and exposes the user and SO pins. The config-data file
 * supplies the serial number and the eID and ICAO key pairs. loadConfigData reads it once per
 * connection and fills the two key objects, while connect() resets that flag and every file cache.
 * getTki and getEIdTaCertificate both load config data first. The inner TerminalKey signs with one
 * of those two keys, taking the user pin in prepareSigning and consuming it in sign, or using SPE
 * verification when that is enabled and supported.
 */
package com.c10n.scalibur.sam.card;

import com.c10n.asn1.ASN1Exception;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.CachedAsn1File;
import com.c10n.scalibur.card.kobj.Signer;
import com.c10n.scalibur.card.pin.IgnoreSpePinCallback;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.Spe;
import com.c10n.scalibur.profile.SpePin;
import com.c10n.scalibur.sam.card.kobj.ASN1LoadableKeyObject;
import com.c10n.scalibur.sam.card.kobj.GleuluidKeyObject;
import com.c10n.scalibur.sam.profile.GleuluidProfile;
import com.c10n.scalibur.tki.KeyHandlingException;
import com.c10n.scalibur.tki.SamCardTki;
import com.c10n.scalibur.tki.SignatureException;
import com.c10n.scalibur.tki.TerminalKeyInterface;
import com.c10n.scalibur.tki.TkiException;

import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class allows to access SAM cards that implement the Gleuluid File structure.
 */
public class GleuluidCard extends AbstractCard implements SamCard {
    static final Logger logger = LoggerFactory.getLogger(GleuluidCard.class);

    /**
     * Must stay declared above userPin and soPin: field initializers run in textual order, and
     * those two read the profile's pins.
     */
    GleuluidProfile profile = new GleuluidProfile();

    /**
     * Gets the SO profile pin as well, which UserPin hands to its Unblocker.
     */
    UserPin userPin = new UserPin(this, profile.getUserPin(), profile.getSoPin());
    SoPin soPin = new SoPin(this, profile.getSoPin());

    /**
     * Created in the constructor; their data comes from the config-data file only when
     * loadConfigData runs.
     */
    ASN1LoadableKeyObject eIDKey = null;
    ASN1LoadableKeyObject icaoKey = null;

    /**
     * All three file objects stay null until the constructor body assigns them after setReader,
     * which is why connect() checks each before clearing it.
     */
    CachedAsn1File<ConfigDataFile> configDataFile = null;
    CachedCertificatesFile trustAnchorsFile = null;
    CachedCertificatesFile certificatesFile = null;

    /**
     * Holds 0 until loadConfigData has read it, and saveConfigData writes back whatever value it
     * holds.
     */
    int serial;

    /**
     * Set only after loadConfigData has fully succeeded and reset by connect(), so config data is
     * read at most once per connection.
     */
    boolean configDataLoaded = false;

    /**
     * access the Trust Anchor file.
     *
     * @return a {@link CachedCertificatesFile} object with the cached and current information.
     */
    public CachedCertificatesFile getTrustAnchors() {
        // Returns the object built in the constructor; connect() empties its certificate cache.
        return trustAnchorsFile;
    }

    /**
     * access the Certificates file.
     *
     * @return a {@link CachedCertificatesFile} object with the cached and current information.
     */
    public CachedCertificatesFile getCertificates() {
        return certificatesFile;
    }

    /**
     * get the {@link UserPin} object.
     *
     * @return the {@link UserPin} object.
     */
    public UserPin getUserPin() {
        return userPin;
    }

    /**
     * get the {@link SoPin} object.
     *
     * @return the {@link SoPin} object.
     */
    public SoPin getSoPin() {
        return soPin;
    }

    /**
     * Probes the reader by connecting with any protocol ("*"), building a profile over that card
     * and asking it, under exclusive access, whether the card matches. Any CardException counts as
     * no match. The finally block disconnects the card whether or not the probe succeeded; a
     * failure there is only logged, so it does not change the result. SamCardFactory looks this
     * method up by name through reflection, so its name and parameter type must stay as they are.
     */
    public static boolean isCompatibleCardContainedInReader(CardTerminal reader) {
        Card card = null;
        boolean ret = false;
        try {
            card = reader.connect("*");
            GleuluidProfile profile = new GleuluidProfile(card);

            card.beginExclusive();
            ret = profile.isInstance();
        } catch (CardException e) {
            //ignore.
            ret = false;
        } finally {
            try {
                SCalibur.disconnectCard(card, false);
            } catch (CardException e) {
                logger.warn("exception caught", e);
            }
            card = null;
        }
        return (ret);
    }

    /**
     * create a new instance of {@link GleuluidCard}.
     * this will not verify, but assume a Gleuluid card is contained in the terminal.
     *
     * @param reader the reader containing the card.
     * @throws ChannelException if the reader is <code>null</code>, does not contain a card, or an ASN.1 error occurs while parsing.
     */
    public GleuluidCard(CardTerminal reader) throws ChannelException {
        // Runs before the file and key objects exist; if it reaches connect(), the file fields are
        // still null and are skipped there.
        setReader(reader);

        trustAnchorsFile = new CachedCertificatesFile(this, profile.getTrustAnchorsFile(), profile.getUserPin(), profile.getSoPin());
        certificatesFile = new CachedCertificatesFile(this, profile.getCvCertificatesFile(), profile.getUserPin(), profile.getSoPin());
        configDataFile = new CachedAsn1File<ConfigDataFile>(this, profile.getConfigDataFile(), ConfigDataFile.class, profile.getUserPin(), profile.getSoPin());

        // Key objects receive their data later, from the config-data file, in loadConfigData.
        eIDKey = new ASN1LoadableKeyObject(this, profile.getEIDKeyPair());
        icaoKey = new ASN1LoadableKeyObject(this, profile.getICAOKeyPair());
    }

    @Override
    public TerminalKey getTki() throws ChannelException {
        // Loads config data first so that the key objects TerminalKey looks up by identifier hold
        // card data.
        loadConfigData();
        return new TerminalKey();
    }

    @Override
    public GleuluidProfile getProfile() {
        return profile;
    }

    public GleuluidKeyObject getEIDKeySlot() {
        return eIDKey;
    }

    public GleuluidKeyObject getICAOKeySlot() {
        return icaoKey;
    }

    public int getSerial() {
        return serial;
    }

    @Override
    protected void connect() throws CardException {
        // Once the base connection is made, the loaded flag and every file cache are reset, so
        // nothing read over an earlier connection is reused.
        super.connect();
        configDataLoaded = false;
        if (null != configDataFile) {
            configDataFile.clear();
        }
        if (null != trustAnchorsFile) {
            trustAnchorsFile.clear();
        }
        if (null != certificatesFile) {
            certificatesFile.clear();
        }
    }

    /**
     * load config data from card.
     *
     * @throws ChannelException if an error occurs while loading data.
     */
    public void loadConfigData() throws ChannelException {
        // Skips all card access once loaded; a failure anywhere below leaves the flag false, so
        // the next call reads again.
        if (!configDataLoaded) {
            IgnoreSpePinCallback cred = new IgnoreSpePinCallback() {
                @Override
                public PinCallback.PinValue getPin() throws SCaliburException {
                    return null;
                }
            };

            // Reads through the CachedAsn1File with a callback whose getPin yields no pin value.
            ConfigDataFile configData = configDataFile.read(cred);
            try {
                // ASN.1 errors in the serial become ChannelException before either key object is
                // touched.
                serial = configData.serial.getInt();
            } catch (ASN1Exception e) {
                throw new ChannelException(e);
            }
            // Both key objects are filled before the flag is set, so a failure loading the ICAO
            // key leaves the eID key loaded but the whole step still pending.
            eIDKey.load(configData.eIDKey);
            icaoKey.load(configData.icaoKey);
            configDataLoaded = true;
        }
    }

    /**
     * save configuration data to Card.
     *
     * @param userPin the pin for authorisation.
     * @throws ChannelException if an error occurs while writing.
     */
    public void saveConfigData(PinCallback userPin) throws ChannelException {
        logger.debug("writing config data to SAM.");
        // Builds a fresh ConfigDataFile from the in-memory serial and both key objects, each
        // wrapped as Asn1KeyObject, and writes it with the given pin callback.
        configDataFile.write(userPin, new ConfigDataFile(serial, eIDKey, icaoKey));
    }
    /**
     * save configuration data to Card.
     *
     * @throws ChannelException if an error occurs while writing.
     */
    public void saveConfigData() throws ChannelException {
        logger.debug("writing config data to SAM.");
        // Same as the overload above, but uses the write variant that takes no pin callback.
        configDataFile.write(new ConfigDataFile(serial, eIDKey, icaoKey) );
    }

    @Override
    public void setReader(CardTerminal reader) throws ChannelException {
        super.setReader(reader);
    }

    @Override
    public CVCertificate getEIdTaCertificate() throws ChannelException {
        // The certificate comes from the eID key object, so config data must be loaded; a missing
        // certificate becomes ChannelException rather than a null result.
        loadConfigData();
        CVCertificate ret = getEIDKeySlot().getCvCertificate();
        if (null == ret) {
            throw new ChannelException("GleuluidCard does not contain Terminal Certificate!");
        }
        return ret;
    }

    /**
     * this is the TKI interface to the card, that allows the card to be used as crypto engine.
     */
    public class TerminalKey extends SamCardTki {
        Exclusive exclusive = null;

        /**
         * User pin value fetched by prepareSigning and consumed by the next sign call, which
         * closes and clears it whatever the outcome; null means no pin is pending.
         */
        PinCallback.PinValue value = null;

        @Override
        public void prepareSigning() throws TkiException {
            // Closes a value left from an earlier prepareSigning that no sign call followed,
            // before a new one is fetched.
            if (null != value) {
                value.close();
            }
            // The pin is fetched from signCred unless SPE verification will be used, which needs
            // isUseSpe, a SpePin as the user profile pin and SPE verify support. An
            // IgnoreSpePinCallback forces the fetch even then, and since sign still verifies
            // through SPE, that value is only closed.
            try {
                // it will still need a PinCallback. however, if speMode is selected, this PinCallback won't be used.
                if (!GleuluidCard.this.isUseSpe() || !(GleuluidCard.this.userPin.getProfilePin() instanceof SpePin) || !((SpePin) GleuluidCard.this.userPin.getProfilePin()).getSpe().isVerifySupported() || signCred instanceof IgnoreSpePinCallback) {
                    // an IgnoreSpePinCallback is always asked for the pin.
                    value = signCred.getPin();
                }
            } catch (RuntimeException | TkiException e) {
                // pass RuntimeExceptions and TkiExceptions
                throw e;
            } catch (Exception e) {
                // Catch order matters: the catch above rethrows RuntimeException and TkiException
                // unchanged, and any other checked exception from getPin, such as
                // SCaliburException, is wrapped here.
                throw new TkiException(e);
            }
        }

        /**
         * Checks the eID key first, then the ICAO key; any other identifier raises
         * KeyHandlingException, and a null one throws NullPointerException from equals.
         */
        private GleuluidKeyObject identifyKey(String keyIdentifier) throws KeyHandlingException {
            if (keyIdentifier.equals(eIDKey.getKeyIdentifier())) {
                return eIDKey;
            } else if (keyIdentifier.equals(icaoKey.getKeyIdentifier())) {
                return icaoKey;
            }
            throw new KeyHandlingException("unable to find key.");
        }

        @Override
        public byte[] sign(byte[] message, String keyIdentifier, String signatureAlgorithm, AlgorithmParameterSpec params)
                throws TkiException, KeyHandlingException, SignatureException {

            // Key lookup and the to-be-signed value are computed before the card is reserved, so
            // an unknown key or algorithm fails without card access.
            GleuluidKeyObject key = identifyKey(keyIdentifier);

            byte[] tbsHash = null;
            try {
                tbsHash = Signer.createTbs(message, signatureAlgorithm);
            } catch (ChannelException e) {
                logger.error("unable to create TBS", e);
                throw new SignatureException("unable to create TBS", e);
            }

            byte[] signature = {};
            // The Exclusive is closed when this block exits, even on exceptions. Inside it the
            // order is fixed: select the key slot, verify the user, then sign.
            try (Exclusive exclusive = exclusive(true)) {
                key.getProfileKeySlot().select();

                Spe spe = null;
                // Same SPE conditions as in prepareSigning, except that the kind of signCred plays
                // no part here.
                if (GleuluidCard.this.isUseSpe() && userPin.getProfilePin() instanceof SpePin) {
                    spe = ((SpePin) userPin.getProfilePin()).getSpe();
                }
                if (null != spe && spe.isVerifySupported()) {
                    spe.verify();
                } else {
                    // Otherwise the stored value is verified against the user profile pin; without
                    // a prior prepareSigning it is null and signing stops with TkiException.
                    if (null != value) {
                        getProfile().getUserPin().verify(value.getValue());

                    } else {
                        throw new TkiException("value not initialized. call prepareSigning() before sign()!");
                    }
                }

                byte[] algoId = Signer.getSignatureAlgorithmIdentifier(signatureAlgorithm);
                signature = key.getProfileKeySlot().sign(tbsHash, algoId);
            } catch (ChannelException e) {
                logger.error("unable to create Signature", e);
                throw new SignatureException("unable to create Signature", e);
            } finally {
                // Runs on success and failure alike, so on the pin path each sign needs its own
                // prepareSigning.
                if (null != value) {
                    value.close();
                }
                value = null;
            }
            return signature;
        }

        @Override
        public TerminalKeyInterface.IdentifierAndKey<String> generateKeyPair(String keyIdentifier, AlgorithmParameterSpec algoSpec)
                throws TkiException, KeyHandlingException {
            // Only the fixed eID and ICAO key pairs exist, so key generation here and deletion
            // below are refused.
            throw new TkiException("key generation is not supported by Gleuluid cards");
        }

        @Override
        public void deleteKey(String keyIdentifier) throws TkiException, KeyHandlingException {
            throw new TkiException("key deletion is not supported by  Gleuluid cards");
        }

        @Override
        public PublicKey getPublicKey(String keyIdentifier) throws TkiException, KeyHandlingException {
            // is keyIdentifier needed? it's stored in the key anyway.
            logger.debug("request for key {}.", keyIdentifier);
            // The identifier only chooses between the two loaded key objects, which supply the
            // public key.
            return identifyKey(keyIdentifier).getPublicKey();
        }

        @Override
        public void clearCredentials() {
            // After this, sign on the pin path throws until prepareSigning runs again.
            if (null != value) {
                value.close();
                value = null;
            }
        }

        @Override
        public void close() throws Exception {
            // Credentials are cleared before the exclusive section is ended.
            this.clearCredentials();
            if (null != exclusive) {
                exclusive.end();
            }
        }
    };
}
