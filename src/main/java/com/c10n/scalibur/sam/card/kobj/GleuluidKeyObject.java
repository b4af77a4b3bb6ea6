/*
 * Card key slot tied to one profile KeyObject, holding its public key, identifier, algorithm and
 * CV certificate. Each instance owns a Generator bound to the SO PIN and a Signer bound to the
 * user PIN. Generation fills publicKey and algorithm through the protected setters. The
 * package-visible fields let ASN1LoadableKeyObject set them directly when loading.
 */
package com.c10n.scalibur.sam.card.kobj;

import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.kobj.AbstractKeyObject;
import com.c10n.scalibur.card.kobj.HasGenerator;
import com.c10n.scalibur.card.kobj.HasSigner;
import com.c10n.scalibur.card.kobj.Signer;
import com.c10n.scalibur.profile.KeyObject;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.scalibur.tki.AbstractTerminalKey;
import com.c10n.scalibur.tki.TkiException;

import java.security.PublicKey;

public class GleuluidKeyObject extends AbstractKeyObject implements HasGenerator, HasSigner {

	PublicKey publicKey;
	String keyIdentifier;
	KeyObject keySlot;
	String algorithm;
	CVCertificate cvCertificate;

	public CVCertificate getCvCertificate() {
		return cvCertificate;
	}

	Generator generator = null;
	private Signer signer = null;

	protected GleuluidKeyObject(GleuluidCard ctx, KeyObject keyObject) {
		super(ctx, keyObject);
		publicKey = null;
		keyIdentifier = null;
		algorithm = null;
		// Both helpers receive this object, which lets the generator write the new key and
		// algorithm back into it.
		generator = new Generator(ctx, ctx.getSoPin().getProfilePin(), this);
		signer = new Signer(ctx, ctx.getUserPin().getProfilePin(), this) {
		};

	}

	public PublicKey getPublicKey() {
		return this.publicKey;
	}

	public String getKeyIdentifier() {
		return keyIdentifier;
	}

	@Override
	public com.c10n.scalibur.card.kobj.Generator getGenerator() {
		return generator;
	}

	/**
	 * Each key set here also replaces keyIdentifier with one derived from the key, keeping the two
	 * consistent. If derivation fails, ChannelException is thrown after publicKey has already been
	 * replaced.
	 */
	protected void setPublicKey(PublicKey publicKey) throws ChannelException {
		this.publicKey = publicKey;
		try {
			keyIdentifier = AbstractTerminalKey.getKeyIdentifier(publicKey);
		} catch (TkiException e) {
			throw new ChannelException(e);
		}
	}

	public Signer getSigner() {
		return signer;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	protected void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	protected void setCVCertificate(CVCertificate cvCertificate) {
		this.cvCertificate = cvCertificate;
	}

}
