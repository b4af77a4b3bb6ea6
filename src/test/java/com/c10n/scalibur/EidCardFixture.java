package com.c10n.scalibur;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.scalibur.tr3110.PaConfig;
import com.c10n.scalibur.tr3110.PaConfigBuilder;

import java.io.File;
import java.nio.file.Path;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.EidCard;

/**
 * A fresh stand-in eID card on vpcd reader 1 for each test (CAN 500540, PIN 123456, PUK
 * 9876543210, token PIN 1234), through pcscd, and the terminal's credentials it wrote into dir.
 * Needs a running pcscd with vpcd.
 */
public abstract class EidCardFixture {

	public static final String CAN = "500540", PIN = "123456", PUK = "9876543210";

	@TempDir
	protected Path dir;

	protected EidCard eidCard;
	protected Card card;

	/**
	 * Bouncy Castle is set up once for the class before any card work.
	 */
	@BeforeAll
	static void bouncyCastle() {
		SCalibur.initializeBouncyCastle();
	}

	public static CardTerminal reader() throws Exception {
		return SCalibur.getTerminalFactory().terminals().list().get(1);
	}

	@BeforeEach
	void insertCard() throws Exception {
		eidCard = new EidCard("localhost", EidCard.SECOND_READER_PORT, CAN, PIN, PUK, dir.toFile());
		eidCard.start();
		// Up to 10 seconds for the card to show up; "*" below connects with any protocol.
		assertTrue(reader().waitForCardPresent(10000), "the stand-in card reached no reader");
		card = reader().connect("*");
	}

	@AfterEach
	void removeCard() throws Exception {
		card.disconnect(false);
		eidCard.close();
		// Waiting for absence keeps the next test's insertCard from seeing the card that is being
		// removed.
		reader().waitForCardAbsent(10000);
	}

	/** The terminal's credentials and the PA trust material the stand-in wrote. */
	public static ECard terminal(File dir, Card card) throws Exception {
		return terminal(new ECard(), dir, card);
	}

	/**
	 * Subclasses of ECard come in here so their overrides get the same channel, TA and PA setup;
	 * the CA certificates are given as the ca directory path.
	 */
	public static ECard terminal(ECard ecard, File dir, Card card) throws Exception {
		ecard.setChannel(new ReaderChannel(card));
		ecard.setTACredentials(SCalibur.loadEcPkcs8PrivateKey(new File(dir, "terminal.pkcs8")),
				SCalibur.loadCertificate(new File(dir, "terminal.cvcert")), new File(dir, "ca").getPath());
		ecard.setPACredentials(paConfig(dir, new File(dir, "csca.cer")));
		return ecard;
	}

	/**
	 * Only the trust anchor varies between callers; ds.cer is always the intermediate and CRL
	 * checks are off.
	 */
	public static PaConfig paConfig(File dir, File trustAnchor) throws Exception {
		return new PaConfigBuilder().addTrustAnchor(trustAnchor.getPath())
				.addIntermediateCertificate(new File(dir, "ds.cer").getPath()).deactivateCRL().build();
	}
}
