/*
 * Client end of a distributed EAC run over a recares Connection. After the socket is set and the
 * connection initialized, it gets a RemoteTerminal proxy, selects the card path and hands a local
 * ECard to remoteTerminal.startSession. That ECard forwards its Terminal, Passive and Chip
 * Authentication steps to the RemoteCard taken from the terminal, so TA signing and CA key
 * derivation are done by the remote objects while commands come from the ProfileContext. SpeEac
 * repeats the flow with reader-side PACE and a certificate description. paConfig is passed as it
 * stands, null if setPaConfig was never called.
 */
package com.c10n.scalibur.profile.distributed;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.cvcert.CVCertificate;
import com.c10n.recares.Connection;
import com.c10n.scalibur.CertificateNotFoundException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.PACE;
import com.c10n.scalibur.PacePinType;
import com.c10n.scalibur.ReaderChannel;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.profile.CardPath;
import com.c10n.scalibur.profile.ProfileContext;
import com.c10n.scalibur.protocol.EacV2Protocol;
import com.c10n.scalibur.protocol.RemoteCA;
import com.c10n.scalibur.protocol.RemoteCard;
import com.c10n.scalibur.protocol.RemoteTA;
import com.c10n.scalibur.protocol.RemoteTerminal;
import com.c10n.scalibur.tki.TkiException;
import com.c10n.scalibur.tr3110.ChipAuthentication;
import com.c10n.scalibur.tr3110.PaConfig;
import com.c10n.scalibur.tr3110.TerminalAuthenticationImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocket;
import javax.smartcardio.CardException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;

public class EacV2Client extends Connection {

	ProfileContext ctx;

	CardPath path;

	PaConfig paConfig;

	/**
	 * Uses EacV2Protocol for the connection. paConfig stays null until setPaConfig is called.
	 */
	protected EacV2Client(ProfileContext ctx, CardPath path) {
		super(new EacV2Protocol());
		
		this.ctx = ctx;
		this.path = path;
	}

	public void setPaConfig(PaConfig paConfig) {
		this.paConfig = paConfig;
	}

	/**
	 * Order matters: the socket must be set and the connection initialized before
	 * getDefaultRemoteObject can return the terminal proxy, and the card path is selected before
	 * the session starts. can goes to setPACECredentials unchanged, even when null.
	 */
	public void authenticate(SSLSocket socket, PacePinType pinType, char[] can, long accessRights) throws Exception {
		setSocket(socket);
		initialize();

		RemoteTerminal remoteTerminal = getDefaultRemoteObject(RemoteTerminal.class);

		path.select();

		ECard c = new ECardLocal(remoteTerminal);
		c.setCommands(ctx.getCommands());
		c.setPACredentials(paConfig);
		c.setPACECredentials(pinType, can);
		c.setAccess(accessRights);
		remoteTerminal.startSession(c);
	}

	/**
	 * Created with each client and shares its ctx, path and paConfig.
	 */
	SpeEac spe = new SpeEac();

	public SpeEac getSpe() {
		return spe;
	}

	/**
	 * Mirrors the outer authenticate, except that PACE goes through initializeReaderPACE and
	 * certDesc is set on the ECard.
	 */
	public class SpeEac {

		/**
		 * Null until setCertificateDescription is called; each authenticate passes whatever value
		 * it holds at that moment.
		 */
		byte[] certDesc = null;

		public void setCertificateDescription(byte[] certDesc) {
			this.certDesc = certDesc;
		}

		public void authenticate(SSLSocket socket, PacePinType pinType, long accessRights) throws SCaliburException {
			// Delegates with a null can, which setPACECredentials receives unchanged.
			authenticate(socket, pinType, null, accessRights);
		}

		public void authenticate(SSLSocket socket, PacePinType pinType, char[] can, long accessRights) throws SCaliburException {		
			try {			
				// Any IOException from these steps, including setSocket and path.select, is
				// wrapped in SCaliburException.
				setSocket(socket);
				initialize();

				RemoteTerminal remoteTerminal = getDefaultRemoteObject(RemoteTerminal.class);

				path.select();

				// PACE is run by the reader instead of in software
				ECard c = new ECardLocal(remoteTerminal) {

					@Override
					protected PACE initializePACE() throws IOException, ASN1Exception, ChannelException, CardException {
						return initializeReaderPACE();
					}
				};
				c.setCommands(ctx.getCommands());
				c.setCertificateDescription(certDesc);
				c.setPACredentials(paConfig);
				c.setPACECredentials(pinType, can);
				c.setAccess(accessRights);
				remoteTerminal.startSession(c);

			} catch (IOException e) {
				throw new SCaliburException(e);
			}
		}

		/**
		 * False both when the reader lacks capability 5 and when the query throws
		 * ChannelException.
		 */
		public boolean isSupported() {
			final ReaderChannel channel = ctx.getReaderChannel();
			try {
				return channel.hasReaderPaceCapability(5);
			} catch (ChannelException e) {
				return false;
			}
		}
	}

	/**
	 * ECard whose TA, PA and CA steps defer to the RemoteCard from the remote terminal, while PACE
	 * defaults to the software implementation.
	 */
	class ECardLocal extends ECard {

		RemoteTerminal remoteTerminal;

		RemoteCard remoteCard;

		public ECardLocal(RemoteTerminal remoteTerminal) {
			this.remoteTerminal = remoteTerminal;
		}

		/**
		 * Fetches the RemoteCard on first use and caches it, so TA, PA and CA all talk to the same
		 * remote object.
		 */
		RemoteCard getRemoteCard() {
			if (remoteCard == null) {
				remoteCard = remoteTerminal.getCard();
			}
			return remoteCard;
		}

		@Override
		public TerminalAuthenticationImpl initializeTA() throws IOException, ASN1Exception, ChannelException {
			// The returned TA delegates the ephemeral key, challenge signing, chain verification,
			// auxiliary data and terminal certificate to the remote TA. It is also stored in the
			// inherited tA field.
			final RemoteTA remoteTA = getRemoteCard().initializeTA();

			tA = new TerminalAuthenticationImpl(this) {

				@Override
				public PublicKey getEphemeralPublicKey() throws GeneralSecurityException, IOException, ASN1Exception {
					return remoteTA.getEphemeralPublicKey();
				}

				@Override
				public byte[] sign(byte[] challenge) throws GeneralSecurityException, ASN1Exception, IOException,
						ChannelException, CertificateNotFoundException, TkiException {
					return remoteTA.sign(challenge);
				}

				@Override
				public void verifyCertificateChain(String[] certRefs) throws GeneralSecurityException, ChannelException,
						IOException, ASN1Exception, CertificateNotFoundException {
					remoteTA.verifyCertificateChain(certRefs);
				}

				@Override
				public ASN1Object getAuxiliaryData() throws IOException, ASN1Exception {
					return remoteTA.getAuxiliaryData();
				}

				@Override
				public CVCertificate getTerminalCertificate() throws CertificateNotFoundException {
					return remoteTA.getTerminalCertificate();
				}
			};

			return tA;
		}

		@Override
		public void doPA() throws ASN1Exception, IOException, ChannelException, CertStoreException,
				InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException,
				NoSuchProviderException, CertificateException, CertPathValidatorException, OperatorCreationException {
			// The remote card's PA runs first, then the inherited local PA.
			getRemoteCard().doPA();
			super.doPA();
		}

		@Override
		public ChipAuthentication initializeCA() throws IOException, ASN1Exception, ChannelException {
			final RemoteCA remoteCA = getRemoteCard().initializeCA();

			cA = new ChipAuthentication(this) {

				@Override
				public void setSecureMessaging() throws ChannelException {
					// Secure messaging on the local commands is cleared before they are handed to
					// the remote card, and only then does the remote CA set secure messaging.
					getCmds().setSecureMessaging(null);
					ECardLocal.this.getRemoteCard().setChannel(getCmds());
					remoteCA.setSecureMessaging();
				}

				@Override
				public void deriveKeys(byte[] nonce, byte[] authToken) throws IOException, ASN1Exception,
						GeneralSecurityException, ChannelException, IllegalStateException, CMSException {
					remoteCA.deriveKeys(nonce, authToken);
				}
			};
			return cA;
		}

		/**
		 * Empty override, so no post-EAC step runs on the client.
		 */
		@Override
		public void afterEAC() {

		}

		@Override
		protected PACE initializePACE() throws IOException, ASN1Exception, ChannelException, CardException {
			return initializeSoftwarePACE();
		}

	}

}
