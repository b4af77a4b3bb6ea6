/*
 * Server end of distributed EAC. authenticate builds an ECard whose certificate check, PACE,
 * card-access data, signed card security and general authenticate all come from the session's
 * LocalCard. It gives that card the stored TA credentials and PA config and records it on the
 * session before running general authenticate. On success the ECard's commands replace the profile
 * context's commands. Credentials or config that were never set are passed as null.
 */
package com.c10n.scalibur.profile.distributed;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.tr3110.SecurityInfos;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.CertificateNotFoundException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.profile.CardPath;
import com.c10n.scalibur.profile.ProfileContext;
import com.c10n.scalibur.protocol.LocalCard;
import com.c10n.scalibur.protocol.LocalPACE;
import com.c10n.scalibur.tki.AbstractTerminalKey;
import com.c10n.scalibur.tki.TkiException;
import com.c10n.scalibur.tr3110.PaConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Collection;

import javax.smartcardio.CardException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EacV2Server {

	final Logger logger = LoggerFactory.getLogger(EacV2Server.class);

	ProfileContext ctx;

	CardPath path;

	AbstractTerminalKey tki;

	CVCertificate taCert;

	Collection<CVCertificate> certificates;

	PaConfig paConfig;

	protected EacV2Server(ProfileContext ctx, CardPath path) {
		this.ctx = ctx;
		this.path = path;
	}

	public void setTACredentials(AbstractTerminalKey tki, CVCertificate taCert, Collection<CVCertificate> certificates) {
		this.tki = tki;
		this.taCert = taCert;
		this.certificates = certificates;
	}

	public void setPAConfig(PaConfig paConfig) {
		this.paConfig = paConfig;
	}

	/**
	 * session.ecard is set before generalAuthenticate, so the session's getCard can return this
	 * card while authentication is still running.
	 */
	public void authenticate(RecaresSession session) throws ChannelException {
		try {

			final LocalCard localCard = session.localCard;

			ECard c = new ECard() {
				@Override
				public void verifiyCertificate(CVCertificate cert) throws UnsupportedEncodingException, ChannelException {
					localCard.verifiyCertificate(cert);
				}

				@Override
				public LocalPACE getPACE() {
					return localCard.getPACE();
				}
				
				@Override
				public SecurityInfos getCardAccess() throws IOException, ASN1Exception, ChannelException {
					// Caches the card-access data in the inherited field, so localCard is asked at
					// most once per ECard; the signed card security below is cached the same way.
					if (cardAccess == null) {
						cardAccess = localCard.getCardAccess();
					}
					return cardAccess;
				}

				@Override
				public byte[] getEncodedSignedCardSecurity() throws IOException, ASN1Exception, ChannelException {
					if (encodedSignedCardSecurity == null) {
						encodedSignedCardSecurity = localCard.getEncodedSignedCardSecurity();
					}
					return encodedSignedCardSecurity;
				}
				
				@Override
				public void generalAuthenticate() throws IOException, ASN1Exception, GeneralSecurityException,
						ChannelException, CardException, IllegalStateException, OperatorCreationException,
						CertificateNotFoundException, CMSException, TkiException {
					localCard.generalAuthenticate();

					// Calls the empty afterEAC override below, so nothing more runs after EAC
					// here.
					afterEAC();
				}

				@Override
				public void afterEAC() throws ChannelException, IOException {
				}

			};
			c.setTACredentials(tki, taCert, certificates);
			c.setPACredentials(paConfig);
			session.ecard = c;
			c.generalAuthenticate();
			this.ctx.setCommands(c.getCommands());
		} catch (ASN1Exception | GeneralSecurityException | IllegalStateException | OperatorCreationException
				| IOException | CardException | CertificateNotFoundException | CMSException | TkiException e) {
			// ChannelException propagates directly, and each other checked failure listed is
			// wrapped in one.
			throw new ChannelException(e);
		}
	}
}
