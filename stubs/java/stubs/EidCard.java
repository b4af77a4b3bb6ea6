/*
 * Stand-in: an eID card after BSI TR-03110 (EAC version 2), since no such card can be had here.
 * It plugs into the second vpcd reader of a real pcscd and does the card's side for real: PACE
 * (ECDH generic mapping, brainpoolP256r1, AES-128) with CAN, PIN and PUK, secure messaging,
 * terminal authentication, chip authentication, data groups, restricted identification,
 * auxiliary data and PIN management; beside them a PKCS#15 application with an RSA key and its
 * certificate, and a match-on-card fingerprint. Its keys and trust material are made anew at each
 * start; what the terminal side needs is written into a folder.
 */
package stubs;

import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.cvcert.CVCertificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Usage: {@code java -cp "target/test-classes:target/classes:target/lib/*" stubs.EidCard}, with
 * the settings {@code -Deid.can=500540 -Deid.pin=123456 -Deid.puk=9876543210
 * -Deid.dir=target/eid-card -Deid.tokenPin=1234 -Dvpcd.host=localhost -Dvpcd.port=35964} (the
 * defaults shown; the fingerprint has no reference minutiae until one is set). The
 * folder receives terminal.cvcert and terminal.pkcs8 (the terminal's CV certificate and key),
 * ca/ (the DV and CVCA certificates) and csca.cer and ds.cer (for passive authentication).
 */
public class EidCard extends VirtualCard {

	public static final String PACE_OID = "0.4.0.127.0.7.2.2.4.2.2", CA_OID = "0.4.0.127.0.7.2.2.3.2.2",
			CA_DOMAIN_OID = "0.4.0.127.0.7.2.2.3.2", TA_OID = "0.4.0.127.0.7.2.2.2",
			PK_ECDH_OID = "0.4.0.127.0.7.2.2.1.2", RI_OID = "0.4.0.127.0.7.2.2.5.1.3",
			STANDARDIZED_OID = "0.4.0.127.0.7.1.2", DATE_OF_BIRTH_OID = "0.4.0.127.0.7.3.1.4.1",
			SECURITY_OBJECT_OID = "0.4.0.127.0.7.3.2.1";
	public static final int CAN = 2, PIN = 3, PUK = 4;
	public static final int SECOND_READER_PORT = DEFAULT_PORT + 1;
	static final byte[] EID_AID = SamCard.hex("E80704007F00070302");
	static final byte[] PKCS15_AID = SamCard.hex("A000000063504B43532D3135");
	static final int MF = 0, EID = 1, CARD_MANAGER = 2, PKCS15 = 3, BRAINPOOL_P256R1 = 13;
	public static final int TOKEN_PIN = 1, FINGERPRINT = 0x11;
	static final X9ECParameters CURVE = ECNamedCurveTable.getByName("brainpoolP256r1");
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	static final SecureRandom RANDOM = new SecureRandom();
	static final String DATE_OF_BIRTH = "19640812";

	/** A key that verified certificates or signatures, with the access rights it carries. */
	static class Authority {
		final PublicKey key;
		final ECParameterSpec parameters;
		final long chat;
		final String algorithm;

		Authority(PublicKey key, ECParameterSpec parameters, long chat, String algorithm) {
			this.key = key;
			this.parameters = parameters;
			this.chat = chat;
			this.algorithm = algorithm;
		}
	}

	final Map<Integer, byte[]> passwords = new HashMap<>();
	final Map<Integer, Integer> retries = new HashMap<>();
	final Map<Integer, byte[]> mfFiles = new HashMap<>(), eidFiles = new HashMap<>();
	final BigInteger caKey = randomScalar(), riKey = new BigInteger(256, RANDOM);
	final byte[] cplc = new byte[42];
	final String cvcaReference;
	final Authority cvca;
	final Map<Integer, byte[]> tokenFiles = new HashMap<>();
	final Map<Integer, java.util.List<byte[]>> tokenRecords = new HashMap<>();
	final KeyPair tokenKey;
	byte[] tokenPin, fingerprint;
	int tokenTries = 3, fingerprintTries = 3;

	// volatile state: cleared on reset
	int df;
	Integer ef;
	byte[] smEnc, smMac, pendingEnc, pendingMac;
	long ssc;
	boolean canVerified, taDone, caDone;
	String mechanism;
	Integer passwordReference, paceReference;
	int paceStep;
	long requestedChat, effectiveChat;
	BigInteger nonce, ephemeralKey;
	byte[][] paceKeys;
	ECPoint mappedGenerator, cardEphemeral;
	Map<String, Authority> authorities = new HashMap<>();
	Authority current, terminal;
	byte[] terminalEphemeral, auxiliaryData, challenge;
	boolean tokenVerified, fingerprintVerified;
	Integer tokenKeyReference;

	public EidCard(String host, int port, String can, String pin, String puk, File dir) throws Exception {
		super(host, port);
		passwords.put(CAN, can.getBytes(StandardCharsets.ISO_8859_1));
		passwords.put(PIN, pin.getBytes(StandardCharsets.ISO_8859_1));
		passwords.put(PUK, puk.getBytes(StandardCharsets.ISO_8859_1));
		retries.put(CAN, 3);
		retries.put(PIN, 3);
		retries.put(PUK, 10);
		// All 42 CPLC bytes, including the chip id, are random and change at each start; a real
		// card's CPLC holds fixed manufacturing data set by its makers.
		RANDOM.nextBytes(cplc);

		eidFiles.put(0x0101, tlv(0x61, tlv(0x13, ascii("ID"))));
		eidFiles.put(0x0102, tlv(0x62, tlv(0x13, ascii("D"))));
		eidFiles.put(0x0103, tlv(0x63, tlv(0x12, ascii("20301231"))));
		eidFiles.put(0x0104, tlv(0x64, tlv(0x0C, ascii("ERIKA"))));
		eidFiles.put(0x0105, tlv(0x65, tlv(0x0C, ascii("MUSTERMANN"))));
		eidFiles.put(0x0108, tlv(0x68, tlv(0x12, ascii(DATE_OF_BIRTH))));
		eidFiles.put(0x0109, tlv(0x69, tlv(0x30, tlv(0xAB, tlv(0x0C, ascii("BERLIN"))), tlv(0xAD, tlv(0x13, ascii("D"))))));
		eidFiles.put(0x0111, tlv(0x71, tlv(0x30, tlv(0xAA, tlv(0x0C, ascii("HEIDESTRASSE 17"))),
				tlv(0xAB, tlv(0x0C, ascii("KOELN"))), tlv(0xAD, tlv(0x13, ascii("D"))))));

		// the terminal's chain: CVCA -> DV -> terminal, all on brainpoolP256r1
		KeyPair cvcaKey = ecKeyPair("brainpoolP256r1"), dvKey = ecKeyPair("brainpoolP256r1"),
				terminalKey = ecKeyPair("brainpoolP256r1");
		CVCertificate cvcaCertificate = cvCertificate("CVCAEID", "CVCAEID", cvcaKey, true,
				AuthorizationTemplate.Role.CVCA, cvcaKey);
		CVCertificate dvCertificate = cvCertificate("CVCAEID", "DVEID", dvKey, false,
				AuthorizationTemplate.Role.DVDomestic, cvcaKey);
		CVCertificate terminalCertificate = cvCertificate("DVEID", "TERMINAL", terminalKey, false,
				AuthorizationTemplate.Role.IS, dvKey);
		cvcaReference = cvcaCertificate.getHolderReference();
		cvca = new Authority(cvcaKey.getPublic(), ((ECPrivateKey) cvcaKey.getPrivate()).getParams(),
				cvcaCertificate.getHolderAuthTempl().getAccess(), "SHA256withECDSA");

		// passive authentication: CSCA -> document signer, on a curve every JCA provider knows
		KeyPair cscaKey = ecKeyPair("secp256r1"), dsKey = ecKeyPair("secp256r1");
		X509Certificate csca = x509("CN=Stand-in CSCA,C=DE", "CN=Stand-in CSCA,C=DE", 1, cscaKey.getPublic(), cscaKey, true);
		X509Certificate ds = x509("CN=Stand-in CSCA,C=DE", "CN=Stand-in Document Signer,C=DE", 2, dsKey.getPublic(), cscaKey, false);

		ASN1EncodableVector access = new ASN1EncodableVector();
		access.add(new DERSequence(new ASN1Encodable[] { oid(PACE_OID), new ASN1Integer(2), new ASN1Integer(BRAINPOOL_P256R1) }));
		access.add(new DERSequence(new ASN1Encodable[] { oid(CA_OID), new ASN1Integer(2), new ASN1Integer(1) }));
		access.add(new DERSequence(new ASN1Encodable[] { oid(CA_DOMAIN_OID), standardized(), new ASN1Integer(1) }));
		access.add(new DERSequence(new ASN1Encodable[] { oid(TA_OID), new ASN1Integer(2) }));
		mfFiles.put(0x011C, new DERSet(access).getEncoded("DER"));

		ASN1EncodableVector security = new ASN1EncodableVector();
		for (int i = 0; i < access.size(); i++) {
			security.add(access.get(i));
		}
		security.add(new DERSequence(new ASN1Encodable[] { oid(PK_ECDH_OID),
				new DERSequence(new ASN1Encodable[] { standardized(), new DERBitString(CURVE.getG().multiply(caKey).getEncoded(false)) }),
				new ASN1Integer(1) }));
		security.add(new DERSequence(new ASN1Encodable[] { oid(RI_OID),
				new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), new ASN1Integer(1), ASN1Boolean.FALSE }),
				new ASN1Integer(2048) }));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(dsKey.getPrivate());
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(signer, ds));
		mfFiles.put(0x011D, generator.generate(new CMSProcessableByteArray(oid(SECURITY_OBJECT_OID),
				new DERSet(security).getEncoded("DER")), true).getEncoded());

		File ca = new File(dir, "ca");
		ca.mkdirs();
		Files.write(new File(dir, "terminal.cvcert").toPath(), terminalCertificate.getEncoded());
		Files.write(new File(dir, "terminal.pkcs8").toPath(), terminalKey.getPrivate().getEncoded());
		Files.write(new File(ca, "dv.cvcert").toPath(), dvCertificate.getEncoded());
		Files.write(new File(ca, "cvca.cvcert").toPath(), cvcaCertificate.getEncoded());
		Files.write(new File(dir, "csca.cer").toPath(), csca.getEncoded());
		Files.write(new File(dir, "ds.cer").toPath(), ds.getEncoded());

		// the PKCS#15 application: ODF, TokenInfo, the record files PrKDF, CDF and AODF, and the
		// certificate of an RSA key that signs after the PIN
		tokenPin = pad(System.getProperty("eid.tokenPin", "1234").getBytes(StandardCharsets.US_ASCII), 8);
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		tokenKey = rsa.generateKeyPair();
		byte[] certificate = x509("CN=Stand-in Token,C=DE", "CN=Stand-in Token,C=DE", 3, tokenKey.getPublic(), tokenKey,
				false).getEncoded();
		tokenFiles.put(0x4401, certificate);
		tokenFiles.put(0x5031, cat(tlv(0xA0, path(0x4400)), tlv(0xA4, path(0x4404)), tlv(0xA8, path(0x4408))));
		tokenFiles.put(0x5032, tlv(0x30, tlv(0x02, new byte[] { 0 }), tlv(0x04, Arrays.copyOf(cplc, 8)),
				tlv(0x0C, ascii("stand-in")), tlv(0x03, new byte[] { 0x07, (byte) 0x80 })));
		tokenRecords.put(0x4400, Arrays.asList(record(tlv(0x30, tlv(0x30, tlv(0x0C, ascii("Signature key")),
				tlv(0x04, new byte[] { TOKEN_PIN })), tlv(0x30, tlv(0x04, new byte[] { 0x45 }), tlv(0x03, new byte[] { 0x05, 0x20 }),
				tlv(0x02, new byte[] { 1 })), tlv(0xA1, tlv(0x30, path(0x4402), tlv(0x02, new byte[] { 0x08, 0x00 })))))));
		tokenRecords.put(0x4404, Arrays.asList(record(tlv(0x30, tlv(0x30, tlv(0x0C, ascii("Signature certificate"))),
				tlv(0x30, tlv(0x04, new byte[] { 0x45 })), tlv(0xA1, tlv(0x30, tlv(0x30, tlv(0x04, new byte[] { 0x44, 0x01 }),
						tlv(0x02, new byte[] { 0 }), tlv(0x80, BigInteger.valueOf(certificate.length).toByteArray()))))))));
		tokenRecords.put(0x4408, Arrays.asList(record(tlv(0x30, tlv(0x30, tlv(0x0C, ascii("PIN"))),
				tlv(0x30, tlv(0x04, new byte[] { TOKEN_PIN })), tlv(0xA1, tlv(0x30, tlv(0x03, new byte[] { 0x02, 0x0C }),
						tlv(0x0A, new byte[] { 1 }), tlv(0x02, new byte[] { 4 }), tlv(0x02, new byte[] { 8 }),
						tlv(0x02, new byte[] { 8 }), tlv(0x80, new byte[] { TOKEN_PIN }), tlv(0x04, new byte[] { (byte) 0xFF })))))));
		reset();
	}

	public static void main(String[] args) throws Exception {
		java.security.Security.addProvider(BC);
		new EidCard(System.getProperty("vpcd.host", "localhost"), Integer.getInteger("vpcd.port", SECOND_READER_PORT),
				System.getProperty("eid.can", "500540"), System.getProperty("eid.pin", "123456"),
				System.getProperty("eid.puk", "9876543210"), new File(System.getProperty("eid.dir", "target/eid-card")))
				.run();
	}

	/** The chip id that GET DATA CPLC reports at bytes 13 to 20 of its response. */
	public byte[] getChipId() {
		return Arrays.copyOfRange(cplc, 10, 18);
	}

	@Override
	protected byte[] getAtr() {
		return SamCard.hex("3B8880010000000000000000 09");
	}

	@Override
	protected synchronized void reset() {
		df = MF;
		ef = null;
		smEnc = smMac = pendingEnc = pendingMac = null;
		canVerified = taDone = caDone = false;
		mechanism = null;
		paceReference = passwordReference = null;
		paceStep = 0;
		authorities.clear();
		authorities.put(cvcaReference, cvca);
		current = terminal = null;
		tokenVerified = fingerprintVerified = false;
		tokenKeyReference = null;
	}

	@Override
	protected synchronized byte[] process(byte[] bytes) {
		try {
			CommandAPDU apdu = new CommandAPDU(bytes);
			boolean wrapped = (apdu.getCLA() & 0x0C) == 0x0C;
			if (wrapped) {
				if (null == smEnc) {
					return sw(0x6882);
				}
				apdu = unwrap(apdu);
				if (null == apdu) {
					smEnc = smMac = null;
					return sw(0x6988);
				}
			} else {
				smEnc = smMac = null;
			}
			byte[] response = handle(apdu);
			if (wrapped && null != smEnc) {
				response = wrap(response);
			}
			if (null != pendingEnc) {
				smEnc = pendingEnc;
				smMac = pendingMac;
				pendingEnc = pendingMac = null;
				ssc = 0;
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			return sw(0x6F00);
		}
	}

	byte[] handle(CommandAPDU apdu) throws Exception {
		switch (apdu.getINS()) {
		case 0xA4:
			return select(apdu);
		case 0xB0:
			return readBinary(apdu);
		case 0xD6:
			return updateBinary(apdu);
		case 0x22:
			return manageSecurityEnvironment(apdu);
		case 0x86:
			return generalAuthenticate(apdu);
		case 0x2A:
			return apdu.getP1() == 0x9E ? computeDigitalSignature(apdu) : verifyCertificate(apdu);
		case 0xB2:
			return readRecord(apdu);
		case 0x21:
			return verifyFingerprint(apdu);
		case 0x24:
			return changeFingerprint(apdu);
		case 0xDB:
			return apdu.getP1() == 0x3F && apdu.getP2() == 0xFF ? sw(0x9000) : sw(0x6A88);
		case 0x84:
			challenge = new byte[8];
			RANDOM.nextBytes(challenge);
			return ok(challenge);
		case 0x82:
			return externalAuthenticate(apdu);
		case 0x20:
			if (apdu.getCLA() == 0x80) {
				return verifyAuxiliaryData(apdu);
			}
			if (df == PKCS15 && apdu.getP2() == TOKEN_PIN) {
				return verifyTokenPin(apdu);
			}
			if (apdu.getP2() == FINGERPRINT) {
				return null == fingerprint ? sw(0x6A88) : sw(0x63C0 | fingerprintTries);
			}
			return sw(0x6A88);
		case 0x2C:
			return resetRetryCounter(apdu);
		case 0xCA:
			return apdu.getP1() == 0x9F && apdu.getP2() == 0x7F ? ok(cat(new byte[] { (byte) 0x9F, 0x7F, 0x2A }, cplc))
					: sw(0x6A88);
		default:
			return sw(0x6D00);
		}
	}

	byte[] select(CommandAPDU apdu) {
		byte[] data = apdu.getData();
		switch (apdu.getP1()) {
		case 0x00:
			df = MF;
			ef = null;
			return sw(0x9000);
		case 0x04:
			if (Arrays.equals(EID_AID, data)) {
				df = EID;
			} else if (Arrays.equals(PKCS15_AID, data)) {
				df = PKCS15;
			} else if (0 == data.length) {
				df = CARD_MANAGER;
			} else {
				return sw(0x6A82);
			}
			ef = null;
			return sw(0x9000);
		case 0x02:
			int fid = data.length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : -1;
			if (files().containsKey(fid) || (df == PKCS15 && tokenRecords.containsKey(fid))) {
				ef = fid;
				return sw(0x9000);
			}
			return sw(0x6A82);
		default:
			return sw(0x6A86);
		}
	}

	/** The transparent files of the selected application. */
	Map<Integer, byte[]> files() {
		return df == MF ? mfFiles : df == EID ? eidFiles : df == PKCS15 ? tokenFiles : new HashMap<>();
	}

	/** EF.CardSecurity after TA; a data group after EAC with its read right in the effective CHAT. */
	boolean mayRead(int fid) {
		if (df == PKCS15) {
			return true;
		}
		if (df == MF) {
			return fid == 0x011C || taDone;
		}
		return caDone && 0 != (effectiveChat & (1L << (7 + (fid & 0xFF))));
	}

	byte[] readBinary(CommandAPDU apdu) {
		if (null == ef || !files().containsKey(ef)) {
			return sw(0x6986);
		}
		if (!mayRead(ef)) {
			return sw(0x6982);
		}
		byte[] file = files().get(ef);
		int offset = ((apdu.getP1() & 0x7F) << 8) | apdu.getP2();
		if (offset >= file.length) {
			return sw(0x6B00);
		}
		int length = Math.min(apdu.getNe(), file.length - offset);
		byte[] data = Arrays.copyOfRange(file, offset, offset + length);
		return length < apdu.getNe() ? cat(data, sw(0x6282)) : ok(data);
	}

	/** Data groups are written with the write bit of the eID profile: bit 35 - dg. */
	byte[] updateBinary(CommandAPDU apdu) {
		if (null == ef || df != EID) {
			return sw(0x6986);
		}
		if (!caDone || 0 == (effectiveChat & (1L << (35 - (ef & 0xFF))))) {
			return sw(0x6982);
		}
		int offset = ((apdu.getP1() & 0x7F) << 8) | apdu.getP2();
		byte[] file = eidFiles.get(ef);
		byte[] data = apdu.getData();
		if (offset + data.length > file.length) {
			file = Arrays.copyOf(file, offset + data.length);
		}
		System.arraycopy(data, 0, file, offset, data.length);
		eidFiles.put(ef, file);
		return sw(0x9000);
	}

	byte[] manageSecurityEnvironment(CommandAPDU apdu) throws Exception {
		Map<Integer, byte[]> objects = objects(apdu.getData());
		int p1p2 = (apdu.getP1() << 8) | apdu.getP2();
		String oid = objects.containsKey(0x80) ? oidText(objects.get(0x80)) : null;
		switch (p1p2) {
		case 0xC1A4: // PACE
			if (!PACE_OID.equals(oid) || !objects.containsKey(0x83)) {
				return sw(0x6A80);
			}
			int reference = objects.get(0x83)[0];
			if (!passwords.containsKey(reference)) {
				return sw(0x6A88);
			}
			mechanism = PACE_OID;
			passwordReference = reference;
			paceStep = 1;
			Map<Integer, byte[]> chat = objects.containsKey(0x7F4C) ? objects(objects.get(0x7F4C)) : null;
			requestedChat = null == chat ? -1L : new BigInteger(1, chat.get(0x53)).longValue() & 0x3FFFFFFFFFL;
			return sw(0x63C0 | retries.get(reference));
		case 0x81B6: // TA: the key that verifies the next certificate
			current = authorities.get(new String(objects.get(0x83), StandardCharsets.ISO_8859_1));
			return null == current ? sw(0x6A88) : sw(0x9000);
		case 0x81A4: // TA: the terminal's key and ephemeral public key
			terminal = authorities.get(new String(objects.get(0x83), StandardCharsets.ISO_8859_1));
			if (null == terminal || null == paceReference || null == oid || !oid.startsWith(TA_OID)) {
				return sw(0x6A88);
			}
			terminalEphemeral = objects.get(0x91);
			auxiliaryData = objects.containsKey(0x67) ? tlv(0x67, objects.get(0x67)) : null;
			return sw(0x9000);
		case 0x41B6: // PKCS#15: the key of the next signature
			tokenKeyReference = objects.containsKey(0x84) ? objects.get(0x84)[0] & 0xFF : null;
			return sw(0x9000);
		case 0x41A4: // CA or RI
			if (!CA_OID.equals(oid) && !RI_OID.equals(oid)) {
				return sw(0x6A80);
			}
			mechanism = oid;
			return sw(0x9000);
		default:
			return sw(0x6A86);
		}
	}

	byte[] generalAuthenticate(CommandAPDU apdu) throws Exception {
		Map<Integer, byte[]> data = objects(objects(apdu.getData()).getOrDefault(0x7C, new byte[0]));
		if (PACE_OID.equals(mechanism)) {
			return pace(data);
		}
		if (CA_OID.equals(mechanism) && taDone && data.containsKey(0x80)) {
			return chipAuthentication(data.get(0x80));
		}
		if (RI_OID.equals(mechanism) && caDone && data.containsKey(0xA0)) {
			Map<Integer, byte[]> key = objects(data.get(0xA0));
			BigInteger prime = new BigInteger(1, key.get(0x81));
			byte[] shared = SamCard.unsigned(new BigInteger(1, key.get(0x84)).modPow(riKey, prime), key.get(0x81).length);
			return ok(tlv(0x7C, tlv(0x81, MessageDigest.getInstance("SHA-256").digest(shared))));
		}
		return sw(0x6985);
	}

	/** The four steps of PACE with generic mapping, one a command. */
	byte[] pace(Map<Integer, byte[]> data) throws Exception {
		int reference = passwordReference;
		if (paceStep == 1 && data.isEmpty()) {
			if (0 == retries.get(reference)) {
				return sw(0x6983);
			}
			if (reference == PIN && 1 == retries.get(PIN) && !canVerified) {
				return sw(0x6982);
			}
			byte[] s = new byte[16];
			RANDOM.nextBytes(s);
			nonce = new BigInteger(1, s);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kdf(passwords.get(reference), null, 3), "AES"),
					new IvParameterSpec(new byte[16]));
			paceStep = 2;
			return ok(tlv(0x7C, tlv(0x80, cipher.doFinal(s))));
		}
		if (paceStep == 2 && data.containsKey(0x81)) {
			BigInteger mappingKey = randomScalar();
			ECPoint shared = CURVE.getCurve().decodePoint(data.get(0x81)).multiply(mappingKey);
			mappedGenerator = CURVE.getG().multiply(nonce).add(shared).normalize();
			paceStep = 3;
			return ok(tlv(0x7C, tlv(0x82, CURVE.getG().multiply(mappingKey).getEncoded(false))));
		}
		if (paceStep == 3 && data.containsKey(0x83)) {
			ECPoint terminalKey = CURVE.getCurve().decodePoint(data.get(0x83));
			ephemeralKey = randomScalar();
			cardEphemeral = mappedGenerator.multiply(ephemeralKey).normalize();
			if (cardEphemeral.equals(terminalKey)) {
				return sw(0x6A80);
			}
			byte[] secret = terminalKey.multiply(ephemeralKey).normalize().getAffineXCoord().getEncoded();
			paceKeys = new byte[][] { kdf(secret, null, 1), kdf(secret, null, 2) };
			terminalEphemeral = data.get(0x83);
			paceStep = 4;
			return ok(tlv(0x7C, tlv(0x84, cardEphemeral.getEncoded(false))));
		}
		if (paceStep == 4 && data.containsKey(0x85)) {
			paceStep = 0;
			mechanism = null;
			if (!Arrays.equals(data.get(0x85), token(paceKeys[1], PACE_OID, cardEphemeral.getEncoded(false)))) {
				int left = Math.max(0, retries.get(reference) - 1);
				retries.put(reference, left);
				return sw(0x63C0 | left);
			}
			retries.put(reference, reference == PUK ? 10 : 3);
			canVerified |= reference == CAN;
			paceReference = reference;
			taDone = caDone = false;
			authorities.clear();
			authorities.put(cvcaReference, cvca);
			pendingEnc = paceKeys[0];
			pendingMac = paceKeys[1];
			return ok(tlv(0x7C, tlv(0x86, token(paceKeys[1], PACE_OID, terminalEphemeral)),
					tlv(0x87, cvcaReference.getBytes(StandardCharsets.ISO_8859_1))));
		}
		paceStep = 0;
		return sw(0x6985);
	}

	/** PSO VERIFY CERTIFICATE with the key of MSE SET DST; the certificate's key becomes known. */
	byte[] verifyCertificate(CommandAPDU apdu) throws Exception {
		if (apdu.getP1() != 0x00 || apdu.getP2() != 0xBE || null == current) {
			return sw(0x6985);
		}
		byte[] data = apdu.getData();
		// Neither the effective date nor the expiration date is checked here; a TR-03110 chip
		// rejects expired certificates against its current date and advances that date from
		// accepted domestic certificates.
		CVCertificate certificate = new CVCertificate((data[0] & 0xFF) == 0x7F && data[1] == 0x21 ? data : tlv(0x7F21, data));
		if (!current.equals(authorities.get(certificate.getAuthorityReference()))) {
			return sw(0x6A80);
		}
		try {
			certificate.verify(current.key, current.algorithm);
		} catch (java.security.SignatureException e) {
			return sw(0x6300);
		}
		PublicKey key = certificate.getCVPublicKey().getPublicKey(current.parameters);
		authorities.put(certificate.getHolderReference(), new Authority(key, current.parameters,
				current.chat & certificate.getHolderAuthTempl().getAccess(),
				algorithm(certificate.getCVPublicKey().objectIdentifier.toString())));
		return sw(0x9000);
	}

	/** The terminal's plain ECDSA signature over ID_PICC || r_PICC || Comp(ephemeral key) [|| aux]. */
	byte[] externalAuthenticate(CommandAPDU apdu) throws Exception {
		if (null == terminal || null == challenge) {
			return sw(0x6985);
		}
		byte[] plain = apdu.getData();
		int half = plain.length / 2;
		byte[] der = new DERSequence(new ASN1Encodable[] { new ASN1Integer(new BigInteger(1, Arrays.copyOf(plain, half))),
				new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(plain, half, plain.length))) }).getEncoded("DER");
		Signature signature = Signature.getInstance(terminal.algorithm, BC);
		signature.initVerify(terminal.key);
		signature.update(cardEphemeral.getAffineXCoord().getEncoded());
		signature.update(challenge);
		signature.update(terminalEphemeral);
		if (null != auxiliaryData) {
			signature.update(auxiliaryData);
		}
		challenge = null;
		if (!signature.verify(der)) {
			return sw(0x6300);
		}
		taDone = true;
		effectiveChat = terminal.chat & requestedChat;
		return sw(0x9000);
	}

	/** Static chip key x terminal's ephemeral key from TA, a nonce, then new secure messaging keys. */
	byte[] chipAuthentication(byte[] terminalKey) throws Exception {
		ECPoint point = CURVE.getCurve().decodePoint(terminalKey);
		if (!Arrays.equals(point.normalize().getAffineXCoord().getEncoded(), terminalEphemeral)) {
			return sw(0x6A80);
		}
		byte[] secret = point.multiply(caKey).normalize().getAffineXCoord().getEncoded();
		byte[] r = new byte[8];
		RANDOM.nextBytes(r);
		byte[] enc = kdf(secret, r, 1), mac = kdf(secret, r, 2);
		caDone = true;
		byte[] response = ok(tlv(0x7C, tlv(0x81, r), tlv(0x82, token(mac, CA_OID, terminalKey))));
		pendingEnc = enc;
		pendingMac = mac;
		return response;
	}

	/** VERIFY of auxiliary data sent in TA; the age verification compares the date of birth. */
	byte[] verifyAuxiliaryData(CommandAPDU apdu) throws Exception {
		if (apdu.getCLA() != 0x80 || apdu.getP1() != 0x80 || !taDone || null == auxiliaryData) {
			return sw(0x6985);
		}
		// Only age verification against the date of birth is answered, and any other auxiliary
		// data OID gives 6A88; TR-03110 cards also verify document validity and community ID.
		String oid = oidText(objects(apdu.getData()).get(0x06));
		for (byte[] template : list(objects(auxiliaryData).get(0x67))) {
			Map<Integer, byte[]> objects = objects(objects(template).get(0x73));
			if (oid.equals(oidText(objects.get(0x06))) && DATE_OF_BIRTH_OID.equals(oid)) {
				String date = new String(objects.get(0x53), StandardCharsets.US_ASCII);
				return DATE_OF_BIRTH.compareTo(date) <= 0 ? sw(0x9000) : sw(0x6300);
			}
		}
		return sw(0x6A88);
	}

	/**
	 * RESET RETRY COUNTER of the PIN: a new PIN after PACE with PIN or PUK or after the fingerprint,
	 * unblocking after PUK.
	 */
	byte[] resetRetryCounter(CommandAPDU apdu) {
		boolean pace = null != smEnc && null != paceReference;
		if (apdu.getP2() != PIN || !(pace || fingerprintVerified)) {
			return sw(0x6982);
		}
		if (apdu.getP1() == 0x02 && (fingerprintVerified || paceReference != CAN)) {
			if (apdu.getNc() < 6) {
				return sw(0x6A80);
			}
			passwords.put(PIN, apdu.getData());
		} else if (!(apdu.getP1() == 0x03 && pace && paceReference == PUK)) {
			return sw(0x6982);
		}
		retries.put(PIN, 3);
		return sw(0x9000);
	}

	/** READ RECORD of the current record file; past the last record 6A83. */
	byte[] readRecord(CommandAPDU apdu) {
		java.util.List<byte[]> records = df == PKCS15 && null != ef ? tokenRecords.get(ef) : null;
		if (null == records) {
			return sw(0x6981);
		}
		if (apdu.getP1() < 1 || apdu.getP1() > records.size()) {
			return sw(0x6A83);
		}
		return ok(records.get(apdu.getP1() - 1));
	}

	byte[] verifyTokenPin(CommandAPDU apdu) {
		if (0 == tokenTries) {
			return sw(0x6983);
		}
		if (0 == apdu.getNc()) {
			return tokenVerified ? sw(0x9000) : sw(0x63C0 | tokenTries);
		}
		if (!Arrays.equals(tokenPin, pad(apdu.getData(), 8))) {
			tokenVerified = false;
			return 0 == --tokenTries ? sw(0x6983) : sw(0x63C0 | tokenTries);
		}
		tokenTries = 3;
		tokenVerified = true;
		return sw(0x9000);
	}

	/** PSO COMPUTE DIGITAL SIGNATURE with the PKCS#15 key: PKCS#1 v1.5 over the given DigestInfo. */
	byte[] computeDigitalSignature(CommandAPDU apdu) throws Exception {
		if (df != PKCS15 || !tokenVerified) {
			return sw(0x6982);
		}
		if (null == tokenKeyReference || tokenKeyReference != 1) {
			return sw(0x6A88);
		}
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initSign(tokenKey.getPrivate());
		signature.update(apdu.getData());
		return ok(signature.sign());
	}

	/** The minutiae of a biometric data template 7F2E {81 minutiae}. */
	static byte[] minutiae(byte[] data) {
		Map<Integer, byte[]> template = objects(data);
		return template.containsKey(0x7F2E) ? objects(template.get(0x7F2E)).get(0x81) : null;
	}

	/** VERIFY (odd INS) of the fingerprint: the minutiae must match the reference. */
	byte[] verifyFingerprint(CommandAPDU apdu) {
		if (apdu.getP2() != FINGERPRINT || null == fingerprint) {
			return sw(0x6A88);
		}
		if (0 == fingerprintTries) {
			return sw(0x6983);
		}
		if (!Arrays.equals(fingerprint, minutiae(apdu.getData()))) {
			fingerprintVerified = false;
			return 0 == --fingerprintTries ? sw(0x6983) : sw(0x63C0 | fingerprintTries);
		}
		fingerprintTries = 3;
		fingerprintVerified = true;
		return sw(0x9000);
	}

	/** CHANGE REFERENCE DATA of the fingerprint: new reference minutiae after PACE with the PUK. */
	byte[] changeFingerprint(CommandAPDU apdu) {
		if (apdu.getP1() != 0x01 || apdu.getP2() != FINGERPRINT) {
			return sw(0x6A86);
		}
		if (!(null != smEnc && Integer.valueOf(PUK).equals(paceReference)) && !fingerprintVerified) {
			return sw(0x6982);
		}
		byte[] minutiae = minutiae(apdu.getData());
		if (null == minutiae) {
			return sw(0x6A80);
		}
		fingerprint = minutiae;
		fingerprintTries = 3;
		return sw(0x9000);
	}

	// secure messaging (AES): SSC counts each command and each response

	byte[] sscBlock() {
		return SamCard.unsigned(BigInteger.valueOf(ssc), 16);
	}

	byte[] cipher(int mode, byte[] data) throws Exception {
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(smEnc, "AES"));
		Cipher cbc = Cipher.getInstance("AES/CBC/ISO7816-4Padding", BC);
		cbc.init(mode, new SecretKeySpec(smEnc, "AES"), new IvParameterSpec(ecb.doFinal(sscBlock())));
		return cbc.doFinal(data);
	}

	byte[] mac(byte[]... parts) {
		CMac cmac = new CMac(new AESEngine());
		cmac.init(new KeyParameter(smMac));
		byte[] block = sscBlock();
		cmac.update(block, 0, block.length);
		for (byte[] part : parts) {
			byte[] padded = pad(part);
			cmac.update(padded, 0, padded.length);
		}
		byte[] out = new byte[16];
		cmac.doFinal(out, 0);
		return Arrays.copyOf(out, 8);
	}

	/** The plain command, or null when its MAC is wrong. */
	CommandAPDU unwrap(CommandAPDU apdu) throws Exception {
		ssc++;
		byte[] data = apdu.getData();
		Map<Integer, byte[]> objects = objects(data);
		byte[] header = { (byte) apdu.getCLA(), (byte) apdu.getINS(), (byte) apdu.getP1(), (byte) apdu.getP2() };
		int macStart = indexOfTag(data, 0x8E);
		byte[] objectsBeforeMac = Arrays.copyOf(data, macStart);
		byte[] expected = 0 == objectsBeforeMac.length ? mac(header) : mac(header, objectsBeforeMac);
		if (!Arrays.equals(expected, objects.get(0x8E))) {
			return null;
		}
		byte[] plain = new byte[0];
		if (objects.containsKey(0x87)) {
			byte[] encrypted = objects.get(0x87);
			plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(encrypted, 1, encrypted.length));
		}
		int ne = 0;
		if (objects.containsKey(0x97)) {
			int le = new BigInteger(1, objects.get(0x97)).intValue();
			ne = 0 == le ? (objects.get(0x97).length == 1 ? 256 : 65536) : le;
		}
		return new CommandAPDU(apdu.getCLA() & ~0x0C, apdu.getINS(), apdu.getP1(), apdu.getP2(), plain, ne);
	}

	byte[] wrap(byte[] response) throws Exception {
		ssc++;
		byte[] data = Arrays.copyOf(response, response.length - 2);
		byte[] status = Arrays.copyOfRange(response, response.length - 2, response.length);
		byte[] objects = tlv(0x99, status);
		if (0 < data.length) {
			objects = cat(tlv(0x87, cat(new byte[] { 1 }, cipher(Cipher.ENCRYPT_MODE, data))), objects);
		}
		return cat(objects, tlv(0x8E, mac(objects)), status);
	}

	static int indexOfTag(byte[] data, int tag) {
		int i = 0;
		while (i < data.length && (data[i] & 0xFF) != tag) {
			int length = data[i + 1] & 0xFF, size = 2;
			if (length > 0x80) {
				size += length & 0x7F;
				length = new BigInteger(1, Arrays.copyOfRange(data, i + 2, i + size)).intValue();
			}
			i += size + length;
		}
		return i;
	}

	// helpers

	byte[] kdf(byte[] secret, byte[] nonce, int counter) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(secret);
		if (null != nonce) {
			sha1.update(nonce);
		}
		sha1.update(new byte[] { 0, 0, 0, (byte) counter });
		return Arrays.copyOf(sha1.digest(), 16);
	}

	/** The authentication token: CMAC over the public key data object 7F49 {06 OID, 86 point}. */
	static byte[] token(byte[] key, String oid, byte[] point) throws IOException {
		CMac cmac = new CMac(new AESEngine());
		cmac.init(new KeyParameter(key));
		byte[] input = tlv(0x7F49, oid(oid).getEncoded(), tlv(0x86, point));
		cmac.update(input, 0, input.length);
		byte[] out = new byte[16];
		cmac.doFinal(out, 0);
		return Arrays.copyOf(out, 8);
	}

	static byte[] pad(byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	static String algorithm(String oid) {
		switch (oid.substring(oid.lastIndexOf('.') + 1)) {
		case "1":
			return "SHA1withECDSA";
		case "2":
			return "SHA224withECDSA";
		case "4":
			return "SHA384withECDSA";
		case "5":
			return "SHA512withECDSA";
		default:
			return "SHA256withECDSA";
		}
	}

	static BigInteger randomScalar() {
		return new BigInteger(CURVE.getN().bitLength() - 1, RANDOM).add(BigInteger.ONE);
	}

	static KeyPair ecKeyPair(String curve) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
		generator.initialize(new ECGenParameterSpec(curve));
		return generator.generateKeyPair();
	}

	static CVCertificate cvCertificate(String authority, String holder, KeyPair subject, boolean domainParameters,
			AuthorizationTemplate.Role role, KeyPair issuer) throws Exception {
		CVCertificate certificate = new CVCertificate();
		certificate.setProfileIdentifier(0);
		certificate.setAuthorityReference("DE", authority, 1);
		certificate.setCVPublicKey(new CVPublicKey(subject.getPublic(), "SHA256withECDSA", domainParameters));
		certificate.setHolderReference("DE", holder, 1);
		certificate.setHolderAuthTempl(new AuthorizationTemplate(AuthorizationTemplate.id_AT, role, 0x3FFFFFFFFFL));
		certificate.setEffectiveDate(new Date());
		certificate.setExpirationDate(new Date(System.currentTimeMillis() + 86400000L * 365));
		certificate.sign(issuer.getPrivate(), "SHA256withECDSA");
		return certificate;
	}

	static X509Certificate x509(String issuer, String subject, int serial, PublicKey key, KeyPair signer,
			boolean authority) throws Exception {
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 365),
				new X500Name(subject), key);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(authority));
		builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key));
		builder.addExtension(Extension.keyUsage, true,
				new KeyUsage(authority ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
		ContentSigner contentSigner = new JcaContentSignerBuilder(
				"RSA".equals(signer.getPrivate().getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA").setProvider(BC)
				.build(signer.getPrivate());
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(contentSigner));
	}

	/** A record of the PKCS#15 directory files: key reference, length, object. */
	static byte[] record(byte[] object) {
		return cat(new byte[] { 1, (byte) object.length }, object);
	}

	static byte[] path(int fid) {
		return tlv(0x30, tlv(0x04, new byte[] { (byte) (fid >> 8), (byte) fid }));
	}

	static byte[] pad(byte[] pin, int length) {
		byte[] padded = Arrays.copyOf(pin, Math.max(pin.length, length));
		Arrays.fill(padded, Math.min(pin.length, length), padded.length, (byte) 0xFF);
		return padded;
	}

	static ASN1Sequence standardized() {
		return new DERSequence(new ASN1Encodable[] { oid(STANDARDIZED_OID), new ASN1Integer(BRAINPOOL_P256R1) });
	}

	static ASN1ObjectIdentifier oid(String oid) {
		return new ASN1ObjectIdentifier(oid);
	}

	static String oidText(byte[] content) throws IOException {
		return ASN1ObjectIdentifier.getInstance(tlv(0x06, content)).getId();
	}

	/** The data objects of a constructed value, in order, each with tag and length. */
	static java.util.List<byte[]> list(byte[] data) {
		java.util.List<byte[]> objects = new java.util.ArrayList<>();
		int i = 0;
		while (i < data.length) {
			int next = i + nextObjectLength(data, i);
			objects.add(Arrays.copyOfRange(data, i, next));
			i = next;
		}
		return objects;
	}

	/** The data objects of a value by tag (one- or two-byte tags), each with its value only. */
	static Map<Integer, byte[]> objects(byte[] data) {
		Map<Integer, byte[]> objects = new HashMap<>();
		for (byte[] object : list(data)) {
			int tagSize = (object[0] & 0x1F) == 0x1F ? 2 : 1;
			int tag = tagSize == 2 ? ((object[0] & 0xFF) << 8) | (object[1] & 0xFF) : object[0] & 0xFF;
			int headerSize = object.length - valueLength(object, 0);
			objects.put(tag, Arrays.copyOfRange(object, headerSize, object.length));
		}
		return objects;
	}

	static int valueLength(byte[] data, int i) {
		int tagSize = (data[i] & 0x1F) == 0x1F ? 2 : 1;
		int length = data[i + tagSize] & 0xFF;
		if (length > 0x80) {
			length = new BigInteger(1, Arrays.copyOfRange(data, i + tagSize + 1, i + tagSize + 1 + (length & 0x7F))).intValue();
		}
		return length;
	}

	static int nextObjectLength(byte[] data, int i) {
		int tagSize = (data[i] & 0x1F) == 0x1F ? 2 : 1;
		int length = data[i + tagSize] & 0xFF, size = tagSize + 1;
		if (length > 0x80) {
			size += length & 0x7F;
			length = new BigInteger(1, Arrays.copyOfRange(data, i + tagSize + 1, i + size)).intValue();
		}
		return size + length;
	}

	static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** A BER-TLV with a one- or two-byte tag and a definite length. */
	static byte[] tlv(int tag, byte[]... values) {
		byte[] value = cat(values);
		byte[] tagBytes = tag > 0xFF ? new byte[] { (byte) (tag >> 8), (byte) tag } : new byte[] { (byte) tag };
		byte[] length;
		if (value.length < 0x80) {
			length = new byte[] { (byte) value.length };
		} else if (value.length < 0x100) {
			length = new byte[] { (byte) 0x81, (byte) value.length };
		} else {
			length = new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length };
		}
		return cat(tagBytes, length, value);
	}
}
