package com.c10n.scalibur.bio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.c10n.scalibur.bio.bdir.Sequence;
import com.c10n.scalibur.bio.bdir.iso19794.ExtendedDataBlock;
import com.c10n.scalibur.bio.bdir.iso19794.FingerHeader;
import com.c10n.scalibur.bio.bdir.iso19794.FingerMinutiaeData;
import com.c10n.scalibur.bio.bdir.iso19794.MinutiaRecord;
import com.c10n.scalibur.bio.bdir.iso19794.MinutiaRecordHeader;
import com.c10n.scalibur.bio.bdir.iso19794.SingleFingerRecord;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.FileScanner;

/**
 * Scanners come from the BiometricsProvider services on the class path: here the stand-in scanner.
 */
public class BiometricsTest {

	@TempDir
	Path dir;

	/** An ISO 19794-2 record of one finger with three minutiae, placed after the seed. */
	public static byte[] fingerMinutiaeRecord(int seed) throws Exception {
		// One finger view with three minutiae; the seed shifts every x and y, so different seeds
		// give different records.
		SingleFingerRecord finger = new SingleFingerRecord();
		finger.header = new FingerHeader();
		finger.header.numberOfMinutiae = 3;
		finger.data = new Sequence<>();
		for (int i = 1; i <= 3; i++) {
			FingerMinutiaeData minutia = new FingerMinutiaeData();
			// x = 0x4000 | (40 * i + seed) carries 1 in the two high bits next to the coordinate;
			// with seed 0, x is 40, 80 and 120, y is 60, 120 and 180, and the angle is 50, 100 and
			// 150.
			minutia.x = (short) (0x4000 | (40 * i + seed));
			minutia.y = (short) (60 * i + seed);
			minutia.angle = (byte) (50 * i);
			finger.data.add(minutia);
		}
		finger.edb = new ExtendedDataBlock();
		// ExtendedData is an inner class, so it is created through the block instance; the empty
		// data array gives an empty extended data block.
		finger.edb.extendedData = finger.edb.new ExtendedData();
		finger.edb.extendedData.data = new byte[0];
		MinutiaRecord record = new MinutiaRecord();
		record.header = new MinutiaRecordHeader();
		record.header.imageSizeX = 300;
		record.header.imageSizeY = 400;
		record.header.numberOfViews = 1;
		record.data = new Sequence<>();
		record.data.add(finger);
		// The record length is set only after the header and the finger data are in place, since
		// getLength measures them.
		record.header.lengthOfRecord = record.getLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		record.encodeTo(out);
		return out.toByteArray();
	}

	@Test
	void scannerCapturesAScanAndExtractsCompactMinutiae() throws Exception {
		Path file = dir.resolve("finger.fmr");
		System.setProperty("scanner.file", file.toString());
		try (Biometrics biometrics = new Biometrics()) {
			assertEquals(Arrays.asList(FileScanner.NAME), Arrays.asList(biometrics.getScannerNames()));
			// a second sync finds the same scanner, not a duplicate
			biometrics.resync();
			assertEquals(Arrays.asList(FileScanner.NAME), Arrays.asList(biometrics.getScannerNames()));
			assertEquals(1, biometrics.getScanners().size());
			Scanner scanner = biometrics.getScanner(FileScanner.NAME);

			// The capture runs on another thread because it waits for the record; its checked
			// exception is wrapped, since a Supplier cannot throw it.
			CompletableFuture<Scan> scan = CompletableFuture.supplyAsync(() -> {
				try {
					return scanner.capture(10000);
				} catch (BiometricsException e) {
					throw new IllegalStateException(e);
				}
			});
			Thread.sleep(100);
			// The record is written only after the capture has started, 100 ms later.
			Files.write(file, fingerMinutiaeRecord(0));

			Scan captured = scan.get(20, TimeUnit.SECONDS);
			// x and y in units of two pixels, type 1 and the angle in four-degree steps
			assertArrayEquals(new byte[] { 20, 30, 0x40 | 12, 40, 60, 0x40 | 25, 60, 90, 0x40 | 37 }, captured.extract(0));
			// The image width is the imageSizeX written into the record header.
			assertEquals(300, captured.toImage().getWidth());
		}
	}

	@Test
	void captureIsCanceledOrTimesOut() throws Exception {
		System.setProperty("scanner.file", dir.resolve("no finger").toString());
		try (Biometrics biometrics = new Biometrics()) {
			Scanner scanner = biometrics.getScanner(FileScanner.NAME);
			// Nothing is ever written to this path, so a 100 ms capture runs out and throws.
			assertThrows(CaptureTimeoutException.class, () -> scanner.capture(100));

			CompletableFuture<Scan> scan = CompletableFuture.supplyAsync(() -> {
				try {
					return scanner.capture();
				} catch (BiometricsException e) {
					throw new IllegalStateException(e);
				}
			});
			Thread.sleep(100);
			// The sleep lets the untimed capture start before cancel is called.
			scanner.cancel();
			ExecutionException e = assertThrows(ExecutionException.class, () -> scan.get(20, TimeUnit.SECONDS));
			// The cancel exception is wrapped twice, first in IllegalStateException by the
			// supplier and then in ExecutionException by the future, hence the two getCause calls.
			assertEquals(CaptureCanceledException.class, e.getCause().getCause().getClass());
		}
	}
}
