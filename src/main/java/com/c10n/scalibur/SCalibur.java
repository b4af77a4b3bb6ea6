/*
 * Static entry points for smart card access: building a PC/SC TerminalFactory, disconnecting
 * cards, registering the BouncyCastle provider and loading CV certificates and EC private keys
 * from files or streams. The static block runs once, when the class is first used. It logs the
 * version string, which constructs a Version and so reads its properties resource. It also sets
 * the two switches that steer getTerminalFactory and disconnectCard. Call initializeBouncyCastle
 * before loadEcPkcs8PrivateKey, because the key factory is requested from the provider named BC.
 */
package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;
import com.c10n.cvcert.CVCertificate;
import jnasmartcardio.Smartcardio;
import com.c10n.utilities.file.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCalibur {
	static final Logger logger = LoggerFactory.getLogger(SCalibur.class);

	/**
	 * When true, disconnectCard inverts the reset flag it passes to the card; the static block
	 * sets it to false, so the flag goes through unchanged.
	 */
	static final boolean fixDisconnect;
	static final boolean useJNASmartCardIO;

	static {
		logger.debug("SCalibur Version: " + getVersion().getVersionString());

		// if set, the reset attribute is flipped on disconnect
		fixDisconnect = false;

		// use the JNA backed JNASmartCardIO. If this setting is false, the
		// default TerminalFactory is used.
		useJNASmartCardIO = true;
	}

	/**
	 * Every method here is static; the protected constructor only leaves room for subclasses.
	 */
	protected SCalibur() {
	}

	/**
	 * Registers the provider at most once, because later calls find it under the name BC and do
	 * nothing.
	 */
	public static void initializeBouncyCastle() {
		// if the bc provider is not available
		if (null == Security.getProvider("BC")) {
			// add the bc provider
			Security.addProvider(new BouncyCastleProvider());
			logger.debug("added BouncyCastleProvider.");
		}
	}

	/**
	 * On first use, registers the JNA2PCSC provider and asks it for a PC/SC factory. If that
	 * lookup fails, the error is logged and null is returned, so callers must check the result.
	 * With useJNASmartCardIO false, the platform default factory is used instead.
	 */
	public static TerminalFactory getTerminalFactory() {
		logger.debug("creating TerminalFactory");
		TerminalFactory factory = null;

		// if we use jna to access pcsc
		if (useJNASmartCardIO) {

			// has the provider been added.
			if (null == Security.getProvider("JNA2PCSC")) {
				// add provider
				Security.addProvider(new Smartcardio());
			}

			try {
				logger.debug("using JNASmartCardIO");
				factory = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				logger.error("unable to create JNASmartCardIO TerminalFactory", e);
			}
		} else {
			factory = TerminalFactory.getDefault();
		}

		return factory;
	}

	/**
	 * Disconnects with a reset requested.
	 */
	public static void disconnectCard(Card card) throws CardException {
		disconnectCard(card, true);
	}

	/**
	 * A null card is ignored. With fixDisconnect false, reset goes straight to Card.disconnect.
	 * With it true, a requested reset disconnects with false and the other way round, while the
	 * log still names the requested action.
	 */
	public static void disconnectCard(Card card, boolean reset) throws CardException {
		if (null != card) {

			// reset flag passed to the card on disconnect
			boolean resetFlag = reset;

			// flip the reset flag if the fix is enabled
			if (fixDisconnect) {
				resetFlag = !resetFlag;
			}

			if (fixDisconnect) {
				if (reset) {
					logger.debug("reset card (fixed mode).");
				} else {
					logger.debug("disconnect without reset.");
				}
				card.disconnect(resetFlag);
			} else {
				if (reset) {
					logger.debug("reset card.");
				} else {
					logger.debug("disconnect without reset.");
				}
				card.disconnect(resetFlag);
			}
		}
	}

	/**
	 * Builds a fresh Version on each call, so each call reads the properties resource again.
	 */
	public static Version getVersion() {
		return new com.c10n.scalibur.Version();
	}

	public static Collection<CVCertificate> loadCertificates(File file) throws IOException, ASN1Exception {
		return ECard.loadCertificates(file);
	}

	public static CVCertificate loadCertificate(File file) throws IOException, ASN1Exception {
		return FileHelper.readEncodedStream(file, CVCertificate.class);
	}

	public static CVCertificate loadCertificate(InputStream stream) throws IOException, ASN1Exception {
		return FileHelper.readEncodedStream(stream, CVCertificate.class);
	}

	/**
	 * The key bytes are parsed as PKCS#8 by the BC provider, which must already be registered or
	 * KeyFactory.getInstance throws NoSuchProviderException.
	 */
	public static PrivateKey loadEcPkcs8PrivateKey(File file) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
		PKCS8EncodedKeySpec spec = FileHelper.readEncoded(file, PKCS8EncodedKeySpec.class);
		return KeyFactory.getInstance("EC", "BC").generatePrivate(spec);
	}

	public static PrivateKey loadEcPkcs8PrivateKey(InputStream stream) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
		PKCS8EncodedKeySpec spec = FileHelper.readEncoded(stream, PKCS8EncodedKeySpec.class);
		return KeyFactory.getInstance("EC", "BC").generatePrivate(spec);
	}

	/**
	 * Returns the access bit mask held in the certificate's holder authorization template.
	 */
	public static long getChatBits(CVCertificate certificate) {
		return certificate.getHolderAuthTempl().getAccess();
	}

	/**
	 * Subclasses supply the version values; only their formatting into one string is fixed here.
	 */
	public static abstract class Version {

		public abstract int getMajor();

		public abstract int getMinor();

		public abstract String getBranch();

		public abstract String getRevision();

		public abstract String getCommitHash();

		public abstract String getCommitDate();

		public abstract String getBuildDate();

		/**
		 * Uses the revision when it is non-empty, otherwise the commit hash: major 2, minor 1,
		 * branch dev, an empty revision and hash 9f3c give 2.1.dev.9f3c.
		 */
		public String getVersionString() {
			if (!"".equals(getRevision())) {
				return getMajor() + "." + getMinor() + "." + getBranch() + "." + getRevision();
			}
			return getMajor() + "." + getMinor() + "." + getBranch() + "." + getCommitHash();
		}

		@Override
		public String toString() {
			return getVersionString();
		}
	}

	public static File getBaseDir(Class<?> clazz) {
		return FileHelper.getBaseDir(clazz);
	}
}
