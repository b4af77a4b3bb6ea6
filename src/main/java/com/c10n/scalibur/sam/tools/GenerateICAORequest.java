/*
 * Command-line tool that builds a card-verifiable certificate request for the key pair in the ICAO
 * slot and signs it with that on-card key. Reader index and card compatibility are checked as in
 * the key generation tools. The request gets the holder and authentication references and the
 * slot's public key, and is then signed through the card's token interface under the user PIN. The
 * encoded request is printed as Base64 and as hex, and any caught failure prints to standard error
 * and exits with status -1.
 */
package com.c10n.scalibur.sam.tools;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.cvcert.CVCertificateRequest;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.card.pin.PinCallback.PinValue;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.scalibur.tki.SamCardTki;
import com.c10n.scalibur.tki.TkiException;
import com.c10n.utilities.coder.Base64;
import com.c10n.utilities.coder.Hex;

import java.io.IOException;
import java.security.PublicKey;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class GenerateICAORequest {

	public static void main(String[] args) {
		SCalibur.initializeBouncyCastle();

		// Six arguments: reader index, user PIN, request signature algorithm, the algorithm stored
		// with the public key, authentication reference and holder reference.
		if (6 != args.length) {
			System.err.println("Wrong number of Parameters.");
			System.err.println("please call:");
			System.err
					.println("	GenerateICAORequest cardTerminalIndex userPin SignatureAlgorithm TerminalSignatureAlgorithm AuthRef HolderRef");
			System.exit(-1);
		}

		int cardReaderIndex = Integer.parseInt(args[0]);
		TerminalFactory tf = SCalibur.getTerminalFactory();

		List<CardTerminal> terminals = null;
		try {
			terminals = tf.terminals().list();
		} catch (CardException e) {
			System.err.println("unable to list CardTerminals: " + e);
			System.exit(-1);
		}

		int terminalCount = terminals.size();

		// Indexes outside 0 to terminalCount - 1 are rejected; with no readers at all, every index
		// fails.
		if (0 > cardReaderIndex || cardReaderIndex >= terminalCount) {
			System.err
					.println(args[0] + " (" + cardReaderIndex + ") is no valid index of CardTerminal.");
			System.err.println(" 0<= first parameter <" + terminalCount + ".");
			System.exit(-1);
		}

		CardTerminal card = terminals.get(cardReaderIndex);

		if (!GleuluidCard.isCompatibleCardContainedInReader(card)) {
			System.err
					.println(card + " does not contain a supported SAM Card.");
			System.exit(-1);
		}

		String signatureAlgorithm = args[2];
		String terminalSignatureAlgorithm = args[3];
		String authRef = args[4];
		String holderRef = args[5];

		// One PinValue serves all PIN requests and is closed when the block exits.
		try (PinValue pinValue = new PinValue(args[1].toCharArray());) {

			PinCallback pinCallback = new PinCallback() {
				@Override
				public PinValue getPin() throws SCaliburException {
					return pinValue;
				}
			};

			GleuluidCard gleuluidCard = new GleuluidCard(card);
			gleuluidCard.loadConfigData();

			CVCertificateRequest cvCertificateRequest = new CVCertificateRequest();
			cvCertificateRequest.setHolderReference(holderRef);
			cvCertificateRequest.setAuthenticationReference(authRef);

			// The key written into the request is the public half of the ICAO slot's pair, whose
			// private half signs the request below.
			PublicKey publicKey = gleuluidCard.getICAOKeySlot().getPublicKey();
			// terminalSignatureAlgorithm travels with the public key in the request;
			// signatureAlgorithm, used below, only selects how this request is signed.
			CVPublicKey cvPublicKey = new CVPublicKey(publicKey,
				terminalSignatureAlgorithm, true);
			cvCertificateRequest.setCVPublicKey(cvPublicKey);

			// sign the request with the ICAO key on the card:
			SamCardTki tki = gleuluidCard.getTki();
			// Registering the callback first lets prepareSigning and sign obtain the PIN when they
			// need it.
			tki.setSignatureCredentialCallback(pinCallback);
			tki.prepareSigning();
			// The to-be-signed bytes are taken after the references and public key are set, and
			// the ICAO slot's key identifier selects the signing key.
			byte[] signature = tki.sign(cvCertificateRequest.getTbsRequest(),
				gleuluidCard.getICAOKeySlot().getKeyIdentifier(),
				signatureAlgorithm, null);

			cvCertificateRequest.setSignature(signature);

			// getEncoded follows setSignature, so the output includes the signature; the Base64
			// and hex lines carry identical bytes.
			byte[] encoded = cvCertificateRequest.getEncoded();
			System.out.println("Base64: " + Base64.encode(encoded));
			System.out.println("Hex: " + Hex.encode(encoded));

		} catch (ChannelException | ASN1Exception |
                IOException | TkiException e) {
			System.err.println("Key creation failed: " + e);
			System.exit(-1);
		}
	}
}
