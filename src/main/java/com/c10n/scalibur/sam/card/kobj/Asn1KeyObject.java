/*
 * ASN.1 sequence holding one key slot's stored state: key identifier, algorithm name, encoded
 * public key and an optional CV certificate. The GleuluidKeyObject constructor builds it for
 * writing, and ASN1LoadableKeyObject.load reads the same fields back into a slot.
 */
package com.c10n.scalibur.sam.card.kobj;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.NumericString;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.Sequence;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

public class Asn1KeyObject extends Sequence {

	private static final long serialVersionUID = -4467705760381601935L;

	public Asn1KeyObject() {
	}

	/**
	 * publicKey must be non-null because its encoding is taken directly; cvCert stays unset.
	 */
	public Asn1KeyObject(String keyIdentifier, PublicKey publicKey, String algorithm) throws UnsupportedEncodingException {
		this.keyIdentifier = new NumericString(keyIdentifier);
		this.algorithm = new NumericString(algorithm);
		this.publicKey = new OctetString(publicKey.getEncoded());
	}

	/**
	 * A missing algorithm or key becomes an empty value, which load reads as "no key", so a slot
	 * without a generated key still encodes. cvCert is set only when the slot has a certificate.
	 * Encoding failures surface as ChannelException.
	 */
	public Asn1KeyObject(GleuluidKeyObject keyObject) throws ChannelException {
		try {
			this.keyIdentifier = new NumericString(keyObject.getKeyIdentifier());
			if (null != keyObject.getAlgorithm()) {
				this.algorithm = new NumericString(keyObject.getAlgorithm());
			} else {
				this.algorithm = new NumericString("");
			}
			if (null != keyObject.getPublicKey()) {
				this.publicKey = new OctetString(keyObject.getPublicKey().getEncoded());
			} else {
				this.publicKey = new OctetString("".getBytes());
			}
			CVCertificate cvCertificate = keyObject.getCvCertificate();
			if (null != cvCertificate) {
				this.cvCert = new OctetString(cvCertificate.getEncoded());
			}
		} catch (IOException | ASN1Exception e) {
			throw new ChannelException("unable to encode data", e);
		}
	}

	public NumericString keyIdentifier;
	public NumericString algorithm;
	public OctetString publicKey;
	@Optional
	public OctetString cvCert;

}
