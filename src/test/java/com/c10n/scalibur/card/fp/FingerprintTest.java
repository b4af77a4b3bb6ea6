package com.c10n.scalibur.card.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.scalibur.EidCardFixture;
import com.c10n.scalibur.FingerprintBlockedException;
import com.c10n.scalibur.PacePinType;
import com.c10n.scalibur.WrongFingerprintException;
import com.c10n.scalibur.bio.Biometrics;
import com.c10n.scalibur.bio.BiometricsTest;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.pin.FingerprintResetter;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.ngeid.card.fp.PukResetter;
import com.c10n.scalibur.ngeid.profile.Fingerprint;
import com.c10n.scalibur.profile.AidCardPath;
import com.c10n.scalibur.profile.CardPath;
import com.c10n.scalibur.profile.PacePin;
import com.c10n.scalibur.profile.Profile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.EidCard;
import stubs.FileScanner;

/**
 * Match-on-card fingerprint operations on a card wired by the caller, minutiae from the scanner.
 */
class FingerprintTest extends EidCardFixture {

	Profile profile = new Profile() {
		@Override
		public boolean isInstance() {
			return true;
		}
	};
	AbstractCard chip = new AbstractCard() {
		@Override
		public Profile getProfile() {
			return profile;
		}
	};
	Fingerprint finger;
	PacePin pin, puk;
	Path scanFile;
	/**
	 * Each call builds a new Biometrics and captures afresh, so the content of the scan file at
	 * call time decides which minutiae reach the card.
	 */
	FingerprintCallback scanner = () -> new FingerprintCallback.Minutiae(
			new Biometrics().getScanner(FileScanner.NAME).capture(5000).extract(0));

	@BeforeEach
	void wire() throws Exception {
		chip.setReader(reader());
		CardPath eid = new AidCardPath(profile, "E80704007F00070302");
		finger = new Fingerprint(profile, eid, false, EidCard.FINGERPRINT, 3, 60, 2);
		pin = new PacePin(profile, eid, PacePinType.PIN, 6, 6);
		puk = new PacePin(profile, eid, PacePinType.PUK, 10, 10);
		scanFile = dir.resolve("finger.fmr");
		// The property is set before the file is written, and both happen before any scan in the
		// tests.
		System.setProperty("scanner.file", scanFile.toString());
		// Record 0 is the finger that enroll puts on the card; one test later swaps in record 7 as
		// a different finger.
		Files.write(scanFile, BiometricsTest.fingerMinutiaeRecord(0));
	}

	static PinCallback value(String pin) {
		return () -> new PinCallback.PinValue(pin.toCharArray());
	}

	/**
	 * Enrollment is a reset authorised by the PUK value that stores the finger currently in the
	 * scan file.
	 */
	void enroll() throws Exception {
		new PukResetter(chip, finger, puk) {
		}.reset(scanner, value(PUK));
	}

	@Test
	void fingerprintIsEnrolledWithThePukAndVerified() throws Exception {
		ExistenceTester existence = new ExistenceTester(chip, finger) {
		};
		// A fresh card has no fingerprint, so existence is checked both before and after
		// enrolling.
		assertFalse(existence.exists());

		enroll();

		assertTrue(existence.exists());
		new Verifier(chip, finger) {
		}.verify(scanner);
		// After a matching verify, the retry counter reads 3.
		assertEquals(3, new RetryCounterReader(chip, finger) {
		}.read());
	}

	@Test
	void otherFingerCountsDownAndBlocks() throws Exception {
		enroll();
		Verifier verifier = new Verifier(chip, finger) {
		};
		Files.write(scanFile, BiometricsTest.fingerMinutiaeRecord(7));

		// Each non-matching scan lowers the count by one, 2 and then 1, and the third attempt
		// blocks. Once blocked, even the enrolled finger is refused.
		assertEquals(2, assertThrows(WrongFingerprintException.class, () -> verifier.verify(scanner)).getRetries());
		assertEquals(1, assertThrows(WrongFingerprintException.class, () -> verifier.verify(scanner)).getRetries());
		assertThrows(FingerprintBlockedException.class, () -> verifier.verify(scanner));
		Files.write(scanFile, BiometricsTest.fingerMinutiaeRecord(0));
		assertThrows(FingerprintBlockedException.class, () -> verifier.verify(scanner));
	}

	@Test
	void fingerprintResetsThePin() throws Exception {
		enroll();

		// The new PIN comes from the callback and the reset is authorised by a matching scan; the
		// following verify proves the new PIN took effect.
		new FingerprintResetter(chip, pin) {
		}.reset(value("654321"), finger, scanner);

		pin.verify("654321".toCharArray());
	}
}
