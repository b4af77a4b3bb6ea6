/*
 * Runs PACE inside the card reader instead of in software. It gathers the password, CHAT and
 * certificate description from the ECard and passes them to ReaderChannel.establishPACEChannel.
 * The reader's reply supplies iDicc and two authority references, which are stored here, and the
 * card access data, which is handed back to the ECard.
 */
package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.scalibur.tr3110.PACEImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class ReaderPACE implements PACE {
	private ReaderChannel reader;
	private ECard ecard;
	private List<String> certificateAuthorityReferences;
	private byte[] iDicc;
	{
		certificateAuthorityReferences = new ArrayList<String>();
	}

	/**
	 * Connects with any protocol and holds exclusive access while it checks the eID capability
	 * bit. The card is always disconnected afterwards, and any exception is printed and reported
	 * as false.
	 */
	public static boolean isReaderSupported(CardTerminal terminal) {
		try {
			Card card = terminal.connect("*");
			try {
				card.beginExclusive();
				ReaderChannel channel = new ReaderChannel(card);
				return channel.hasReaderPaceCapability(ReaderChannel.READER_PACE_CAPABILITY_EID);
			} finally {
				SCalibur.disconnectCard(card);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public ReaderPACE(ECard ecard) {
		this.ecard = ecard;
		// The ECard's channel must be a ReaderChannel, or this cast throws ClassCastException.
		reader = (ReaderChannel) ecard.channel;
	}

	/**
	 * @return The IDicc returned by the reader.
	 */
	@Override
	public byte[] getIDicc() {
		return iDicc;
	}

	/**
	 * @return The certificate authority references. Index 0 is the current CAR, index 1 the previous CAR.
	 */
	@Override
	public String[] getCertificateAuthorityReferences() {
		return certificateAuthorityReferences.toArray(new String[0]);
	}

	public byte[] encodePassword(char[] pin) throws UnsupportedEncodingException {
		if (pin == null)
			return new byte[0];
		return PACEImpl.encodePassword(pin);
	}

	protected AuthorizationTemplate getAuthorizationTemplate() {
		return ecard.getAuthorizationTemplate();
	}

	protected PACECredential getPACECredentials() {
		return ecard.getPACECredentials();
	}

	protected byte[] getCertificateDescription() {
		return ecard.getCertificateDescription();
	}

	@Override
	public void doPACE() throws IOException, ASN1Exception, GeneralSecurityException, ChannelException {
		try {
			PACECredential paceCredentials = getPACECredentials();
			byte[] pin = new byte[0];
			// Only a CAN password is encoded and sent. For every other type an empty PIN is
			// passed.
			if (paceCredentials.pinType == PacePinType.CAN && null != paceCredentials.pin) {
				pin = encodePassword(paceCredentials.pin);
			}
			// Empty arrays replace missing values, so establishPACEChannel always writes every
			// length field.
			byte[] chat = getAuthorizationTemplate() == null ? new byte[0] : DEREncoder.encode(getAuthorizationTemplate());
			byte[] certificateDescription = getCertificateDescription();
			if (certificateDescription == null)
				certificateDescription = new byte[0];
			ReaderChannel.PACEResult paceResult = reader.establishPACEChannel(paceCredentials.pinType.value, chat, pin,
					certificateDescription);
			iDicc = paceResult.iDicc;
			// Each call appends two references, so indexes 0 and 1 keep the values from the first
			// successful run.
			certificateAuthorityReferences.add(new String(paceResult.cAR, "ISO-8859-1"));
			certificateAuthorityReferences.add(new String(paceResult.cARprev, "ISO-8859-1"));
			ecard.setCardAccess(paceResult.cardAccess);
		} catch (CardException e) {
			throw new ChannelException(e);
		}
	}
}
