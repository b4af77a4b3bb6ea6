/*
 * Runs extended access control v2 against the card through an ECard, either with PACE done in
 * software (authenticate) or by the reader (the inner SpeEac). Both routes share the terminal key,
 * terminal-auth certificate and chain set by setTACredentials and the config from setPAConfig, so
 * these setters are meant to be called before authenticating; unset values are handed on as null.
 * Each attempt selects the path first, builds a fresh ECard on the context's commands and runs
 * generalAuthenticate, wrapping encoding, crypto and card errors into ChannelException.
 */
package com.c10n.scalibur.profile;

import com.c10n.asn1.ASN1Exception;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.CertificateNotFoundException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.PACE;
import com.c10n.scalibur.PacePinType;
import com.c10n.scalibur.ReaderChannel;
import com.c10n.scalibur.tki.AbstractTerminalKey;
import com.c10n.scalibur.tki.TkiException;
import com.c10n.scalibur.tr3110.PaConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;

import javax.smartcardio.CardException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended access control (EAC v2) on the card, using software PACE
 * or PACE performed by the reader.
 *
 */
public class EacV2 {
	final Logger logger = LoggerFactory.getLogger(EacV2.class);
	
	ProfileContext ctx;
	CardPath path;
	
	private AbstractTerminalKey tki;
	private CVCertificate taCert;
	private Collection<CVCertificate> certificates;
	private PaConfig paConfig;
	
	/**
	 * One reader-PACE view per instance; as an inner class it reads the outer credentials at call
	 * time, so later setter calls affect it too.
	 */
	SpeEac spe = new SpeEac();
	
	protected EacV2(ProfileContext ctx, CardPath path) {
		this.ctx = ctx;
		this.path = path;
	}

	public void setTACredentials(AbstractTerminalKey tki, CVCertificate taCert,	Collection<CVCertificate> certificates) {
		this.tki = tki;
		this.taCert = taCert;
		this.certificates = certificates;
	}

	public void setPAConfig(PaConfig paConfig) {
		this.paConfig = paConfig;
		
	}
	
	public void authenticate(PacePinType type, char[] pin, long access) throws ChannelException {
		try {
			path.select();
			// Anonymous ECard whose PACE step is done in software; its afterEAC hook is left
			// empty.
			ECard card = new ECard() {
				@Override
				protected PACE initializePACE() throws IOException,
						ASN1Exception, ChannelException, CardException {
					return initializeSoftwarePACE();
				}

				@Override
				public void afterEAC() throws ChannelException, IOException {
					
				}
			};
			card.setCommands(ctx.getCommands());
			card.setTACredentials(tki, taCert, certificates);
			card.setPACredentials(paConfig);
			card.setPACECredentials(type, pin);		
			card.setAccess(access);
			card.generalAuthenticate();	
		}
		catch (ASN1Exception | GeneralSecurityException
				| IllegalStateException | OperatorCreationException
				| IOException | CardException | CertificateNotFoundException
				| CMSException | TkiException e) {
			throw new ChannelException(e);
		}
	}

	public SpeEac getSpe() {
		return spe;
	}

	public AbstractTerminalKey getTKI() {
		return tki;
	}
	
	public class SpeEac {
		/**
		 * Optional certificate description handed to the ECard; stays null until set.
		 */
		byte[] certDesc = null;
		
		public void setCertificateDescription(byte[] certDesc) {
			this.certDesc = certDesc;
		}
		
		public void authenticate(PacePinType type, long access) throws ChannelException {
			// Same as the three-argument form with a null pin.
			authenticate(type, null, access);
		}
		
		public void authenticate(PacePinType type, char[] pin, long access) throws ChannelException {
			try {
				path.select();
				ECard card = new ECard() {
					@Override
					protected PACE initializePACE() throws IOException,
							ASN1Exception, ChannelException, CardException {
						return initializeReaderPACE();
					}

					@Override
					public void afterEAC() throws ChannelException, IOException {

					}
				};
				card.setCommands(ctx.getCommands());
				card.setTACredentials(tki, taCert, certificates);
				// Unlike the outer authenticate, this route also passes the certificate
				// description.
				card.setCertificateDescription(certDesc);
				card.setPACredentials(paConfig);
				card.setPACECredentials(type, pin);		
				card.setAccess(access);
				card.generalAuthenticate();	
			}
			catch (ASN1Exception | GeneralSecurityException
					| IllegalStateException | OperatorCreationException
					| IOException | CardException | CertificateNotFoundException
					| CMSException | TkiException e) {
				throw new ChannelException(e);
			}
		}
		
		public boolean isSupported() {
			ReaderChannel readerChannel = ctx.getReaderChannel();
			try {
				// Asks the reader for PACE capability; a ChannelException from that query is
				// reported as false instead of thrown.
				return readerChannel.hasReaderPaceCapability(5);
			} catch (ChannelException e) {
				return false;
			}
		}
	}
}
