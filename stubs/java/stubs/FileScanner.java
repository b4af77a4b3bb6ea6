/*
 * Stand-in: a fingerprint scanner, since no such device can be had here. A finger lies on it when
 * the file named by the setting scanner.file exists; the file holds an ISO 19794-2 finger
 * minutiae record. Registered as a BiometricsProvider service on the test class path.
 */
package stubs;

import com.c10n.scalibur.bio.BiometricsException;
import com.c10n.scalibur.bio.BiometricsProvider;
import com.c10n.scalibur.bio.CaptureCanceledException;
import com.c10n.scalibur.bio.CaptureTimeoutException;
import com.c10n.scalibur.bio.Scan;
import com.c10n.scalibur.bio.Scanner;
import com.c10n.scalibur.bio.bdir.EncodingException;
import com.c10n.scalibur.bio.bdir.iso19794.FingerMinutiaeData;
import com.c10n.scalibur.bio.bdir.iso19794.MinutiaRecord;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One scanner, named {@value #NAME}. capture waits for the file; cancel ends the wait.
 */
public class FileScanner implements BiometricsProvider, Scanner {

	public static final String NAME = "Stand-in scanner";

	private volatile boolean canceled;

	@Override
	public List<? extends Scanner> detectScanners() {
		return Collections.singletonList(this);
	}

	@Override
	public boolean conflictsWith(Collection<BiometricsProvider> provider) {
		return provider.stream().anyMatch(p -> p instanceof FileScanner);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Scan capture() throws BiometricsException {
		return capture(0);
	}

	/** Waits for the file; a timeout of 0 waits without end. */
	@Override
	public Scan capture(long timeout) throws BiometricsException {
		canceled = false;
		File file = new File(System.getProperty("scanner.file", "scan.fmr"));
		long end = System.currentTimeMillis() + timeout;
		try {
			while (!file.exists()) {
				if (canceled) {
					throw new CaptureCanceledException("capture canceled");
				}
				if (0 < timeout && System.currentTimeMillis() > end) {
					throw new CaptureTimeoutException("no finger within " + timeout + " ms");
				}
				Thread.sleep(20);
			}
			MinutiaRecord record = new MinutiaRecord();
			record.parseFrom(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
			return new MinutiaeScan(record);
		} catch (IOException | EncodingException e) {
			throw new BiometricsException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CaptureCanceledException(e);
		}
	}

	@Override
	public void cancel() {
		canceled = true;
	}

	/** The minutiae of the first finger of a record. */
	static class MinutiaeScan implements Scan {
		final MinutiaRecord record;

		MinutiaeScan(MinutiaRecord record) {
			this.record = record;
		}

		/** The minutiae as white points on black, at the record's image size. */
		@Override
		public RenderedImage toImage() {
			BufferedImage image = new BufferedImage(record.header.imageSizeX, record.header.imageSizeY,
					BufferedImage.TYPE_BYTE_GRAY);
			for (FingerMinutiaeData minutia : record.data.get(0).data) {
				image.getRaster().setSample(minutia.x & 0x3FFF, minutia.y & 0x3FFF, 0, 255);
			}
			return image;
		}

		/**
		 * The minutiae in the compact card format of ISO 19794-2, three bytes each: x and y in
		 * units of two pixels, then the type in the top two bits and the angle in the low six.
		 */
		@Override
		public byte[] extract(int type) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (FingerMinutiaeData minutia : record.data.get(0).data) {
				out.write(Math.min(255, (minutia.x & 0x3FFF) / 2));
				out.write(Math.min(255, (minutia.y & 0x3FFF) / 2));
				out.write(((minutia.x >> 14) & 0x3) << 6 | ((minutia.angle & 0xFF) >> 2));
			}
			return out.toByteArray();
		}
	}
}
