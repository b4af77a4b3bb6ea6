package com.c10n.scalibur.sam.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.cvcert.CVCertificate;
import com.c10n.cvcert.CVCertificateRequest;
import com.c10n.scalibur.ApduException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.sam.card.CachedCertificatesFile;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.scalibur.sam.card.SamCardFactory;
import com.c10n.scalibur.tki.AbstractTerminalKey;
import com.c10n.utilities.coder.Hex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SamCard;
import stubs.VirtualCard;

/**
 * Runs each tool as its users do, in a JVM of its own, through pcscd and vpcd reader 0 to a fresh
 * stand-in SAM card (user PIN 123456, SO PIN 87654321). Needs a running pcscd with vpcd.
 */
class SamToolsTest {

	static final String USER = "123456", SO = "87654321";

	@TempDir
	Path dir;

	SamCard card;

	/**
	 * The exit code and both output streams of one tool process.
	 */
	record Run(int exit, String out, String err) {
	}

	@BeforeAll
	static void bouncyCastle() {
		// The BC provider must be registered before ecKeyPair asks for it by name.
		SCalibur.initializeBouncyCastle();
	}

	@BeforeEach
	void insertCard() throws Exception {
		card = new SamCard("localhost", VirtualCard.DEFAULT_PORT, USER, SO);
		card.start();
		// The wait is 10000 ms; a false result fails the test with the given message.
		assertTrue(reader().waitForCardPresent(10000), "the stand-in card reached no reader");
	}

	@AfterEach
	void removeCard() throws Exception {
		card.close();
		// The result of the removal wait is ignored; the next test starts a new card in any case.
		reader().waitForCardAbsent(10000);
	}

	static CardTerminal reader() throws Exception {
		return SCalibur.getTerminalFactory().terminals().list().get(0);
	}

	Run tool(String name, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath() + File.pathSeparator
						+ new File("target/lib").getAbsolutePath() + "/*",
				"com.c10n.scalibur.sam.tools." + name));
		command.addAll(Arrays.asList(args));
		File out = dir.resolve(name + ".out").toFile(), err = dir.resolve(name + ".err").toFile();
		// The working directory is the temp directory, so files the export tools write land where
		// the tests look for them.
		Process process = new ProcessBuilder(command).directory(dir.toFile())
				.redirectOutput(out).redirectError(err).start();
		// waitFor returns false if the tool is still running after 60 seconds, which fails the
		// test.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), name + " did not end");
		return new Run(process.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
	}

	Run ok(String name, String... args) throws Exception {
		Run run = tool(name, args);
		assertEquals(0, run.exit, name + " failed: " + run.err);
		return run;
	}

	/** The part of ReadStatus's output that describes one key slot. */
	static String slot(String status, String heading) {
		// Returns the text from the heading to the first blank line after it, or to the end. The
		// heading must be present: indexOf then returns -1, and substring(-1) throws.
		int start = status.indexOf(heading);
		int end = status.indexOf("\n\n", start);
		return status.substring(start, end < 0 ? status.length() : end);
	}

	static KeyPair ecKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(new ECGenParameterSpec("brainpoolP256r1"));
		return generator.generateKeyPair();
	}

	/** A signed CV certificate written to a file. */
	Path certificateFile(String holder, int sequence) throws Exception {
		KeyPair key = ecKeyPair();
		CVCertificate cert = new CVCertificate();
		cert.setProfileIdentifier(0);
		cert.setAuthorityReference("DE", "TESTCVCA", 1);
		cert.setCVPublicKey(new CVPublicKey(key.getPublic(), "SHA256withECDSA", true));
		cert.setHolderReference("DE", holder, sequence);
		cert.setHolderAuthTempl(new AuthorizationTemplate(AuthorizationTemplate.id_AT,
				AuthorizationTemplate.Role.CVCA, 0x3FFFFFFFFFL));
		cert.setEffectiveDate(new Date());
		// The certificate expires 86400000 ms × 365, that is 365 days, after now.
		cert.setExpirationDate(new Date(System.currentTimeMillis() + 86400000L * 365));
		// The certificate is signed with the private half of the key it carries, so it is
		// self-signed.
		cert.sign(key.getPrivate(), "SHA256withECDSA");
		// The file is named after holder and sequence, such as TESTCVCA1.cvcert; on the card,
		// holder TESTCVCA with sequence 2 shows up as DETESTCVCA00002.
		Path file = dir.resolve(holder + sequence + ".cvcert");
		Files.write(file, cert.getEncoded());
		return file;
	}

	@Test
	void setSerialThenReadStatusShowsIt() throws Exception {
		// A fresh card reports serial 0 before SetSerial runs.
		assertTrue(ok("ReadStatus", "0", USER).out.startsWith("Serial: 0"));
		ok("SetSerial", "0", SO, "4711");
		assertTrue(ok("ReadStatus", "0", USER).out.startsWith("Serial: 4711"));
	}

	@Test
	void generateEidKeyPairAndRequestSignedByTheSlotKey() throws Exception {
		ok("GenerateEIDKeyPair", "0", SO, "EC", "brainpoolP256r1");
		String eid = slot(ok("ReadStatus", "0", USER).out, "EID TA KeyPair:");
		assertTrue(eid.contains("Algorithm: EC"), eid);
		// The slot's key identifier is 40 uppercase hex digits; it is later compared with the
		// identifier computed from the request's public key.
		Matcher id = Pattern.compile("Key Identifier: ([0-9A-F]{40})\n").matcher(eid);
		assertTrue(id.find(), eid);

		String out = ok("GenerateEIDRequest", "0", USER, "SHA256withECDSA", "SHA256withECDSA",
				"DETESTDV00001", "DETESTTERM00001").out;
		// The tool prints the request as hex after "Hex: ", and that text is decoded back into a
		// request object.
		Matcher hex = Pattern.compile("Hex: ([0-9A-F]+)").matcher(out);
		assertTrue(hex.find(), out);
		CVCertificateRequest request = new CVCertificateRequest(Hex.decode(hex.group(1)));
		assertEquals("DETESTTERM00001", request.getHolderReference());
		PublicKey slotKey = request.getCVPublicKey().getPublicKey();
		assertEquals(id.group(1), AbstractTerminalKey.getKeyIdentifier(slotKey));
		// The request verifies with the public key it carries, and that key has the slot's
		// identifier, so the request was signed by the slot key.
		request.verify(slotKey, "SHA256withECDSA");
	}

	@Test
	void generateIcaoRsaKeyPairAndRequestSignedByTheSlotKey() throws Exception {
		ok("GenerateICAOKeyPair", "0", SO, "RSA", "2048");
		String icao = slot(ok("ReadStatus", "0", USER).out, "ICAO TA KeyPair:");
		assertTrue(icao.contains("Algorithm: RSA"), icao);

		String out = ok("GenerateICAORequest", "0", USER, "SHA256withRSA", "SHA256withRSA",
				"DETESTDV00001", "DETESTICAO00001").out;
		Matcher hex = Pattern.compile("Hex: ([0-9A-F]+)").matcher(out);
		assertTrue(hex.find(), out);
		CVCertificateRequest request = new CVCertificateRequest(Hex.decode(hex.group(1)));
		PublicKey slotKey = request.getCVPublicKey().getPublicKey();
		// Here the identifier is checked by plain text search in the slot section rather than by a
		// regex capture.
		assertTrue(icao.contains("Key Identifier: " + AbstractTerminalKey.getKeyIdentifier(slotKey)), icao);
		request.verify(slotKey, "SHA256withRSA");
	}

	@Test
	void trustAnchorsAreAddedExportedByteForByteAndDeleted() throws Exception {
		Path first = certificateFile("TESTCVCA", 1), second = certificateFile("TESTCVCA", 2);
		ok("AddTrustAnchor", "0", USER, SO, first.toString());
		ok("AddTrustAnchor", "0", USER, SO, second.toString());
		assertTrue(ok("ReadStatus", "0", USER).out.contains("DETESTCVCA00002"));

		ok("ExportTrustAnchors", "0", USER);
		for (Path file : List.of(first, second)) {
			CVCertificate cert = new CVCertificate(Files.readAllBytes(file));
			// Export names each file after the certificate's key identifier plus ".cvcert", and
			// each exported file must equal its source byte for byte.
			Path exported = dir.resolve(AbstractTerminalKey.getKeyIdentifier(cert) + ".cvcert");
			assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(exported));
		}

		ok("DeleteTrustAnchors", "0", SO);
		// After deletion, the trust-anchor heading is the last line, with no entries under it.
		assertTrue(ok("ReadStatus", "0", USER).out.endsWith("Trust anchors on card:\n"));
	}

	@Test
	void certificatesAreAddedExportedByteForByteAndDeleted() throws Exception {
		Path file = certificateFile("TESTDV", 7);
		ok("AddCertificate", "0", USER, SO, file.toString());
		ok("ExportCertificates", "0", USER);
		CVCertificate cert = new CVCertificate(Files.readAllBytes(file));
		assertArrayEquals(Files.readAllBytes(file),
				Files.readAllBytes(dir.resolve(AbstractTerminalKey.getKeyIdentifier(cert) + ".cvcert")));

		ok("DeleteCertificates", "0", SO);
		// The two headings follow each other directly, so the certificate list is empty.
		assertTrue(ok("ReadStatus", "0", USER).out.contains("Certificates on card:\nTrust anchors on card:"));
	}

	@Test
	void terminalCertificatesAreStoredInTheirSlots() throws Exception {
		ok("AddEIDCertificate", "0", USER, SO, certificateFile("TESTTERM", 3).toString());
		ok("AddICAOCertificate", "0", USER, SO, certificateFile("TESTICAO", 4).toString());
		String status = ok("ReadStatus", "0", USER).out;
		assertTrue(slot(status, "EID TA KeyPair:").contains("DETESTTERM00003"), status);
		assertTrue(slot(status, "ICAO TA KeyPair:").contains("DETESTICAO00004"), status);
	}

	@Test
	void changedPinsReplaceTheOldOnes() throws Exception {
		assertEquals("pin change succesful.", ok("ChangeUserPin", "0", USER, "654321").out.trim());
		ok("ReadStatus", "0", "654321");
		// The old PIN is refused, and the message shows one try used up.
		assertTrue(tool("ReadStatus", "0", USER).err.contains("2 tries remaining"));

		ok("ChangeSoPin", "0", SO, "12345678");
		ok("SetSerial", "0", "12345678", "5");
		// Exit code 255 shows the old SO PIN no longer works, and the serial stays 5.
		assertEquals(255, tool("SetSerial", "0", SO, "6").exit);
		assertTrue(ok("ReadStatus", "0", "654321").out.startsWith("Serial: 5"));
	}

	@Test
	void wrongPinReportsTriesLeftThenBlocks() throws Exception {
		// Each wrong PIN lowers the tries left, 2 and then 1, and the third run reports the block.
		// After that, even the right PIN is refused as blocked.
		Run first = tool("ReadStatus", "0", "000000");
		assertEquals(255, first.exit);
		assertTrue(first.err.contains("2 tries remaining"), first.err);
		assertTrue(tool("ReadStatus", "0", "000000").err.contains("1 tries remaining"));
		Run last = tool("ReadStatus", "0", "000000");
		assertTrue(last.err.contains("PinBlockedException"), last.err);
		assertTrue(tool("ReadStatus", "0", USER).err.contains("PinBlockedException"));
	}

	@Test
	void shortNewPinIsRefusedByTheCard() throws Exception {
		// A two-digit new PIN is refused, and the old PIN still works afterwards.
		assertEquals(255, tool("ChangeUserPin", "0", USER, "12").exit);
		ok("ReadStatus", "0", USER);
	}

	@Test
	void invalidReaderIndexAndMissingFileAreReported() throws Exception {
		Run index = tool("ReadStatus", "7", USER);
		assertEquals(255, index.exit);
		assertTrue(index.err.contains("7 (7) is no valid index of CardTerminal."), index.err);

		Run missing = tool("AddTrustAnchor", "0", USER, SO, "missing.cvcert");
		assertEquals(255, missing.exit);
		assertTrue(missing.err.contains("file missing.cvcert does not exit."), missing.err);
		// A missing file must be reported as missing, not as a file without a certificate.
		assertFalse(missing.err.contains("does not contain a CVCertificate"), missing.err);
	}


	@Test
	void factoryGivesASamForItsReaderAlone() throws Exception {
		assertInstanceOf(GleuluidCard.class, SamCardFactory.getSam(reader()));
		// reader 1 holds no card
		assertNull(SamCardFactory.getSam(SCalibur.getTerminalFactory().terminals().list().get(1)));
	}

	@Test
	void refusedWritesLeaveTheCachedCertificatesAsOnTheCard() throws Exception {
		CVCertificate cert = new CVCertificate(Files.readAllBytes(certificateFile("TESTDV", 8)));
		CachedCertificatesFile certificates = new GleuluidCard(reader()).getCertificates();
		PinCallback user = () -> new PinCallback.PinValue(USER.toCharArray());

		// no SO PIN from the callback: the write goes ahead unverified and the card refuses it
		assertThrows(ApduException.class, () -> certificates.addCertificate(user, () -> null, cert));
		// A wrong SO PIN fails as a channel error rather than as a refused command.
		assertThrows(ChannelException.class,
				() -> certificates.addCertificate(user, () -> new PinCallback.PinValue("00000000".toCharArray()), cert));
		// The card accepted neither write, and the cached list agrees with it and stays empty.
		assertTrue(certificates.getCertificates(user).isEmpty());
	}
}
