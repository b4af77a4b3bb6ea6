package com.c10n.scalibur;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.tr3110.OIDs;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.scalibur.asn1.DHPublicKeyInfo;
import com.c10n.scalibur.tr3110.PaConfigBuilder;
import com.c10n.scalibur.tr3110.SharedAlgorithms;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;

import stubs.EidCard;

/**
 * EAC against a fresh stand-in eID card.
 */
class ECardTest extends EidCardFixture {

	/**
	 * Data group n is bit 7 + n, as the PIN test below uses for DG5 (bit 12); 0x1FFFFF00 sets bits
	 * 8 to 28, which is DG1 through DG21.
	 */
	static final long ALL_DATA_GROUPS = 0x1FFFFF00L;

	@Test
	void generalAuthenticateWithCanReadsDataGroups() throws Exception {
		ECard ecard = terminal(dir.toFile(), card);
		ecard.setPACECredentials(PacePinType.CAN, CAN.toCharArray());

		ecard.generalAuthenticate(ALL_DATA_GROUPS);

		assertEquals("ID", ecard.readStringDG(1));
		assertEquals("ERIKA", ecard.readStringDG(4));
		assertEquals("MUSTERMANN", ecard.readStringDG(5));
		assertEquals("19640812", new SimpleDateFormat("yyyyMMdd").format(ecard.readDateDG(8)));
		assertEquals("BERLIN", ecard.readPlaceDG(9).city.getString());
	}

	@Test
	void generalAuthenticateWithPinGivesOnlyTheRequestedDataGroups() throws Exception {
		ECard ecard = terminal(dir.toFile(), card);
		ecard.setPACECredentials(PacePinType.PIN, PIN.toCharArray());

		// Only DG5 is requested: 1 << 12 is 0x1000.
		ecard.generalAuthenticate(1L << (7 + 5));

		assertEquals("MUSTERMANN", ecard.readStringDG(5));
		ApduException denied = assertThrows(ApduException.class, () -> ecard.readStringDG(4));
		// 6982 is the ISO 7816 status for an unsatisfied security condition, here DG4, which was
		// not in the mask.
		assertEquals(0x6982, denied.getResponse().getSW());
	}

	@Test
	void restrictedIdentificationGivesOneIdentifierPerSector() throws Exception {
		ECard ecard = terminal(dir.toFile(), card);
		ecard.setPACECredentials(PacePinType.CAN, CAN.toCharArray());
		// A mask of 0 runs EAC without asking for any data group; restricted identification needs
		// only the authenticated session.
		ecard.generalAuthenticate(0);

		// Each call draws a fresh random key, so the two sectors differ.
		DHPublicKeyInfo sectorA = sectorKey(), sectorB = sectorKey();
		ecard.testRI(sectorA);
		byte[] first = ecard.identify(DEREncoder.encode(ECard.decodePublicKeyDO(new ObjectIdentifier(OIDs.id_RI_DH_SHA_256), sectorA)));
		byte[] again = ecard.identify(DEREncoder.encode(ECard.decodePublicKeyDO(new ObjectIdentifier(OIDs.id_RI_DH_SHA_256), sectorA)));
		byte[] other = ecard.identify(DEREncoder.encode(ECard.decodePublicKeyDO(new ObjectIdentifier(OIDs.id_RI_DH_SHA_256), sectorB)));

		// 32 bytes matches the SHA-256 output named by id_RI_DH_SHA_256.
		assertEquals(32, first.length);
		assertArrayEquals(first, again);
		// The same sector key must give the same identifier twice, and a different key a different
		// one.
		assertFalse(Arrays.equals(first, other));
	}

	/** A sector's DH public key in the group of RFC 5114 (1024 bit). */
	static DHPublicKeyInfo sectorKey() throws Exception {
		// The keys use the shared DH group; q is derived from p as (p - 1) / 2.
		javax.crypto.spec.DHParameterSpec group = SharedAlgorithms.DHParameterSpec0;
		BigInteger q = group.getP().subtract(BigInteger.ONE).shiftRight(1);
		DHPublicKeyInfo info = new DHPublicKeyInfo();
		info.algorithm = new DHPublicKeyInfo.AlgorithmIdentifier();
		// This object identifier is the X9.42 dhpublicnumber algorithm, under which p, q and g are
		// given as parameters.
		info.algorithm.algorithm = new ObjectIdentifier("1.2.840.10046.2.1");
		info.algorithm.parameters = new DHPublicKeyInfo.AlgorithmIdentifier.Parameters();
		info.algorithm.parameters.p = new ASN1Integer(group.getP());
		info.algorithm.parameters.q = new ASN1Integer(q);
		info.algorithm.parameters.g = new ASN1Integer(group.getG());
		info.subjectPublicKey = new DHPublicKeyInfo.DHPublicKeyBitString();
		// The public value is g raised to a random 160-bit exponent mod p; the private exponent is
		// not kept, since only the public key is sent.
		info.subjectPublicKey.inner = new ASN1Integer(group.getG().modPow(new BigInteger(160, new SecureRandom()), group.getP()));
		return info;
	}

	/** EAC with the date for the age verification in the auxiliary data. */
	ECard withAuxiliaryDate(String date) throws Exception {
		ECard ecard = terminal(dir.toFile(), card);
		ecard.setPACECredentials(PacePinType.CAN, CAN.toCharArray());
		// The date goes in as its ASCII bytes under tag 0x53 and must be added before
		// generalAuthenticate, which carries the auxiliary data into EAC.
		ecard.addAuxiliaryData(OIDs.id_DateOfBirth, new GenericPrimitive(0x53, date.getBytes()));
		ecard.generalAuthenticate(0);
		return ecard;
	}

	@Test
	void auxiliaryDataVerifiesTheAge() throws Exception {
		withAuxiliaryDate("20081217").verify(OIDs.id_DateOfBirth);

		ECard tooYoung = withAuxiliaryDate("19600101");
		// 19600101 lies before that birth date, and the card answers 6300 instead of success.
		ApduException e = assertThrows(ApduException.class, () -> tooYoung.verify(OIDs.id_DateOfBirth));
		assertEquals(0x6300, e.getResponse().getSW());
	}

	@Test
	void terminalChainThatMissesTheCardsCvcaIsRefused() throws Exception {
		ECard ecard = terminal(dir.toFile(), card);
		// An empty list of CA certificates replaces the ca directory set by terminal, so no chain
		// up to the card's CVCA can be built.
		ecard.setTACredentials(SCalibur.loadEcPkcs8PrivateKey(new File(dir.toFile(), "terminal.pkcs8")),
				SCalibur.loadCertificate(new File(dir.toFile(), "terminal.cvcert")), Collections.emptyList());
		ecard.setPACECredentials(PacePinType.CAN, CAN.toCharArray());

		assertThrows(CertificateNotFoundException.class, () -> ecard.generalAuthenticate(0));
	}

	@Test
	void passiveAuthenticationFailsOnAnotherTrustAnchor() throws Exception {
		Path other = Files.createDirectory(dir.resolve("other"));
		new EidCard("localhost", 1, CAN, PIN, PUK, other.toFile());
		ECard ecard = terminal(dir.toFile(), card);
		// PA now trusts only the other CSCA, so the card's signer chain cannot be validated.
		ecard.setPACredentials(paConfig(dir.toFile(), other.resolve("csca.cer").toFile()));
		ecard.setPACECredentials(PacePinType.CAN, CAN.toCharArray());

		assertThrows(GeneralSecurityException.class, () -> ecard.generalAuthenticate(0));
	}

	@Test
	void passiveAuthenticationFailsOnABrokenSignature() throws Exception {
		ECard ecard = terminal(new ECard() {
			@Override
			public byte[] getEncodedSignedCardSecurity() throws IOException, ASN1Exception, ChannelException {
				// The array is cloned before it is changed, so whatever super returned stays
				// intact.
				byte[] signed = super.getEncodedSignedCardSecurity().clone();
				try {
					byte[] signature = new CMSSignedData(signed).getSignerInfos().iterator().next().getSignature();
					// Every place where the signature bytes occur in the encoding gets the lowest
					// bit of its last byte flipped, which keeps the structure parseable but breaks
					// the signature.
					for (int i = 0; i + signature.length <= signed.length; i++) {
						if (Arrays.equals(signature, Arrays.copyOfRange(signed, i, i + signature.length))) {
							signed[i + signature.length - 1] ^= 1;
						}
					}
				} catch (CMSException e) {
					// The overridden method cannot throw CMSException, so parse errors are wrapped
					// in IOException.
					throw new IOException(e);
				}
				return signed;
			}
		}, dir.toFile(), card);
		ecard.setPACECredentials(PacePinType.CAN, CAN.toCharArray());

		ChannelException e = assertThrows(ChannelException.class, () -> ecard.generalAuthenticate(0));
		// The message text is matched exactly as the library writes it.
		assertTrue(e.getMessage().contains("Singnature of card is wrong"), e.getMessage());
	}

	@Test
	void passiveAuthenticationFindsASignerNamedByItsKeyIdentifier() throws Exception {
		X509Certificate ds = PaConfigBuilder.loadCertificate(new File(dir.toFile(), "ds.cer"));
		// getExtensionValue returns the extension value wrapped in an outer OCTET STRING, and the
		// subject key identifier is itself an OCTET STRING, hence the two unwrappings.
		byte[] keyId = ASN1OctetString.getInstance(
				ASN1OctetString.getInstance(ds.getExtensionValue(Extension.subjectKeyIdentifier.getId())).getOctets()).getOctets();
		ECard ecard = terminal(new ECard() {
			@Override
			public byte[] getEncodedSignedCardSecurity() throws IOException, ASN1Exception, ChannelException {
				ContentInfo content = ContentInfo.getInstance(super.getEncodedSignedCardSecurity());
				SignedData signed = SignedData.getInstance(content.getContent());
				SignerInfo signer = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
				// The signer is rebuilt with the same digest, attributes and signature but
				// identified by the DS certificate's key identifier, so PA must find the signer
				// certificate that way.
				SignerInfo byKeyId = new SignerInfo(new SignerIdentifier(new DEROctetString(keyId)), signer.getDigestAlgorithm(),
						signer.getAuthenticatedAttributes(), signer.getDigestEncryptionAlgorithm(), signer.getEncryptedDigest(),
						signer.getUnauthenticatedAttributes());
				// Digest algorithms, content, certificates and CRLs are copied unchanged; only the
				// signer set is replaced by the rebuilt signer.
				return new ContentInfo(content.getContentType(), new SignedData(signed.getDigestAlgorithms(),
						signed.getEncapContentInfo(), signed.getCertificates(), signed.getCRLs(), new DERSet(byKeyId))).getEncoded("DER");
			}
		}, dir.toFile(), card);
		ecard.setPACECredentials(PacePinType.CAN, CAN.toCharArray());

		ecard.generalAuthenticate(0);
	}

	@Test
	void linkCertificateIsAddedToTheTrustAnchorsWithRevocationOff() throws Exception {
		String ds = new File(dir.toFile(), "ds.cer").getPath();
		ECard ecard = terminal(dir.toFile(), card);
		// ds.cer is given both as a link certificate added to the trust anchors and as an
		// intermediate, with CRL checks turned off; generalAuthenticate must succeed this way.
		ecard.setPACredentials(new PaConfigBuilder().addTrustAnchor(new File(dir.toFile(), "csca.cer").getPath()).deactivateCRL()
				.addLinkCertificateToTrustAnchors(ds).addIntermediateCertificate(ds).build());
		ecard.setPACECredentials(PacePinType.CAN, CAN.toCharArray());

		ecard.generalAuthenticate(0);
	}
}
