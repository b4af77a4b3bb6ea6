/*
 * Describes the card layout. An application is reached by its AID path, alongside a card-manager
 * path; beneath that application sit elementary files for version, configuration data, trust
 * anchors and CV certificates, two PINs, and key objects 0x15 and 0x16. isInstance reports whether
 * that application can be selected on the attached card.
 */
package com.c10n.scalibur.sam.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.profile.AidCardPath;
import com.c10n.scalibur.profile.CardManangerCardPath;
import com.c10n.scalibur.profile.EfFile;
import com.c10n.scalibur.profile.KeyObject;
import com.c10n.scalibur.profile.Profile;
import com.c10n.scalibur.profile.SpeIsoPin;

import javax.smartcardio.Card;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GleuluidProfile extends Profile {

	public GleuluidProfile(Card card) {
		setCard(card);
	}

	public GleuluidProfile() {
	}

	/**
	 * Field initializers run in declaration order and before setCard in the Card constructor.
	 * mfPath must therefore stay above every file, PIN and key object that takes it, or they would
	 * receive null.
	 */
	AidCardPath mfPath = new AidCardPath(this, new byte[] { (byte) 0xa0, 0x00, 0x00, 0x00, 0x63, 0x53, 0x43, 0x53,
			0x41, 0x4d, 0x76, 0x31 });
	CardManangerCardPath cmPath = new CardManangerCardPath(this);
	EfFile versionFile = new EfFile(this, mfPath, 0x12A);

	SpeIsoPin userPin = new SpeIsoPin(this, mfPath, false, 0x03, 4, 10, (byte) 0xFF) {
	};

	/**
	 * Built from the same arguments as userPin, except 0x04 in place of 0x03.
	 */
	SpeIsoPin soPin = new SpeIsoPin(this, mfPath, false, 0x04, 4, 10, (byte) 0xFF) {
	};

	public SpeIsoPin getUserPin() {
		return userPin;
	}

	public SpeIsoPin getSoPin() {
		return soPin;
	}

	EfFile configDataFile = new EfFile(this, mfPath, 0x12D);
	EfFile trustAnchorsFile = new EfFile(this, mfPath, 0x12E);

	EfFile cvCertificatesFile = new EfFile(this, mfPath, 0x12F);
	KeyObject eIDKey = new KeyObject(this, mfPath, 0x15);
	KeyObject icaoKey = new KeyObject(this, mfPath, 0x16);

	public EfFile getCvCertificatesFile() {
		return cvCertificatesFile;
	}

	public EfFile getTrustAnchorsFile() {
		return trustAnchorsFile;
	}

	static final Logger logger = LoggerFactory.getLogger(GleuluidProfile.class);

	@Override
	public boolean isInstance() {
		// A ChannelException from selecting the application yields false; runtime exceptions
		// propagate to the caller.
		try {
			mfPath.select();
			return true;
		} catch (ChannelException e) {
			return false;
		}
	}

	public EfFile getVersionFile() {
		return versionFile;
	}

	public EfFile getConfigDataFile() {
		return configDataFile;
	}

	public KeyObject getEIDKeyPair() {
		return eIDKey;
	}

	public KeyObject getICAOKeyPair() {
		return icaoKey;
	}
}
