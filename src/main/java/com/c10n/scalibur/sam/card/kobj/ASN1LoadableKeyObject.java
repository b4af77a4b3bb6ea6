/*
 * Rebuilds a card key slot from its stored ASN.1 form. load copies the algorithm, key identifier
 * and optional CV certificate from an Asn1KeyObject into the inherited fields, and turns the
 * X.509-encoded key back into a PublicKey through the "BC" provider's KeyFactory. The public
 * setCVCertificate lets tools in other packages replace the certificate before the configuration
 * is written back.
 */
package com.c10n.scalibur.sam.card.kobj;

import com.c10n.asn1.ASN1Exception;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.profile.KeyObject;
import com.c10n.scalibur.sam.card.GleuluidCard;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class ASN1LoadableKeyObject extends GleuluidKeyObject {

	public ASN1LoadableKeyObject(GleuluidCard card, KeyObject keySlot) {
		super(card, keySlot);
	}

	/**
	 * The key is parsed only when both the algorithm and the key bytes are non-empty, which is how
	 * Asn1KeyObject encodes a slot without a key; otherwise publicKey keeps its previous value.
	 * keyIdentifier is taken as stored, not derived from the key.
	 */
	public void load(Asn1KeyObject asn1KeyObject) throws ChannelException {
		try {
			algorithm = asn1KeyObject.algorithm.getString();
			if (!"".equals(getAlgorithm()) && asn1KeyObject.publicKey.getValue().length > 0) {
				// Create a new X509EncodedKeySpec from the input byte array
				X509EncodedKeySpec spec = new X509EncodedKeySpec(asn1KeyObject.publicKey.getValue());
				KeyFactory factory = KeyFactory.getInstance(getAlgorithm(), "BC");
				publicKey = factory.generatePublic(spec);
			}
			if (null != asn1KeyObject.cvCert) {
				cvCertificate = new CVCertificate(asn1KeyObject.cvCert.getValue());
			} else {
				// Clears any certificate left from an earlier load when the stored object has
				// none.
				cvCertificate = null;
			}
			keyIdentifier = asn1KeyObject.keyIdentifier.getString();

		} catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchProviderException | ASN1Exception
				| IOException e) {
			throw new ChannelException("can parse publickey!", e);
		}

	}

	/**
	 * Overrides only to widen access from protected to public.
	 */
	@Override
	public void setCVCertificate(CVCertificate cvCert) {
		super.setCVCertificate(cvCert);
	}


}
