/*
 * Round-trips ISO 19794 biometric records (finger minutiae, finger image and facial) through the
 * library's encoder and parser. Each test builds a record object tree, writes it with encode,
 * reads the bytes into a new record with parse, and re-encodes the parsed record to compare byte
 * for byte. Header fields the test never sets, such as counts and record lengths, come out filled
 * in. Because encode also compares getLength with the bytes written, every encode checks measuring
 * and writing together. The last two tests cover refusal of truncated input and of a null required
 * field, plus boxed numbers, optional null arrays and a large extended-data length.
 */
package com.c10n.scalibur.bio.bdir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.c10n.scalibur.bio.bdir.annotation.Optional;
import com.c10n.scalibur.bio.bdir.iso19794.ExtendedDataBlock;
import com.c10n.scalibur.bio.bdir.iso19794.FacialRecord;
import com.c10n.scalibur.bio.bdir.iso19794.FacialRecordData;
import com.c10n.scalibur.bio.bdir.iso19794.FacialRecordHeader;
import com.c10n.scalibur.bio.bdir.iso19794.FeaturePoint;
import com.c10n.scalibur.bio.bdir.iso19794.FingerHeader;
import com.c10n.scalibur.bio.bdir.iso19794.FingerImageDataRecord;
import com.c10n.scalibur.bio.bdir.iso19794.FingerImageHeader;
import com.c10n.scalibur.bio.bdir.iso19794.FingerImageRecord;
import com.c10n.scalibur.bio.bdir.iso19794.FingerMinutiaeData;
import com.c10n.scalibur.bio.bdir.iso19794.ImageInformation;
import com.c10n.scalibur.bio.bdir.iso19794.MinutiaRecord;
import com.c10n.scalibur.bio.bdir.iso19794.MinutiaRecordHeader;
import com.c10n.scalibur.bio.bdir.iso19794.SingleFingerRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class Iso19794Test {

	/**
	 * getLength reports the size before writing, and this checks that it matches the bytes
	 * encodeTo actually wrote. Every test's encode passes through this check, including the
	 * re-encode of parsed records.
	 */
	static byte[] encode(Encodable record) throws EncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		record.encodeTo(out);
		assertEquals(record.getLength(), out.size());
		return out.toByteArray();
	}

	/**
	 * Fills the caller's fresh instance and returns it, so a call can go straight on to field
	 * access.
	 */
	static <T extends Parsable> T parse(T record, byte[] encoded) throws EncodingException {
		record.parseFrom(new ByteArrayInputStream(encoded));
		return record;
	}

	@Test
	void fingerMinutiaeRecordRoundTrips() throws Exception {
		SingleFingerRecord finger = new SingleFingerRecord();
		finger.header = new FingerHeader();
		finger.header.fingerPosition = 2;
		finger.header.numberOfMinutiae = 2;
		finger.data = new Sequence<>();
		for (int i = 1; i <= 2; i++) {
			FingerMinutiaeData minutia = new FingerMinutiaeData();
			// Bit 0x4000 is ORed onto x: for i = 1 that is 0x4000 | 100 = 16484, and for i = 2 it
			// is 16584; the bits never overlap because 200 < 0x4000.
			minutia.x = (short) (0x4000 | 100 * i);
			minutia.y = (short) (200 * i);
			minutia.angle = (byte) (30 * i);
			minutia.quality = 60;
			finger.data.add(minutia);
		}
		finger.edb = new ExtendedDataBlock();
		finger.edb.length = 2;
		// ExtendedData is an inner class, so it is created through its enclosing block; the
		// block's length of 2 matches the two data bytes.
		finger.edb.extendedData = finger.edb.new ExtendedData();
		finger.edb.extendedData.data = new byte[] { 7, 8 };
		MinutiaRecord record = new MinutiaRecord();
		record.header = new MinutiaRecordHeader();
		record.header.numberOfViews = 1;
		record.header.imageSizeX = 500;
		record.data = new Sequence<>();
		record.data.add(finger);
		// The record length is taken from getLength before encoding; the assertion after parsing
		// shows it equals the encoded size.
		record.header.lengthOfRecord = record.getLength();

		byte[] encoded = encode(record);
		MinutiaRecord parsed = parse(new MinutiaRecord(), encoded);

		// The test never set the format identifier, so this value comes from the record classes,
		// not from the test.
		assertEquals(0x464D5200, parsed.header.formatIdentifier);
		assertEquals(encoded.length, parsed.header.lengthOfRecord);
		assertEquals(400, parsed.data.get(0).data.get(1).y);
		assertArrayEquals(new byte[] { 7, 8 }, parsed.data.get(0).edb.extendedData.data);
		// Re-encoding what was parsed must give the same bytes, so no field is lost or altered by
		// the round trip.
		assertArrayEquals(encoded, encode(parsed));
	}

	@Test
	void fingerImageRecordRoundTrips() throws Exception {
		FingerImageRecord record = new FingerImageRecord();
		record.header = new FingerImageHeader();
		record.header.pixelDepth = 8;
		record.data = new Sequence<>();
		for (int position = 1; position <= 2; position++) {
			FingerImageDataRecord image = new FingerImageDataRecord();
			image.fingerPosition = (byte) position;
			image.horizontalLineLength = 3;
			image.verticalLineLength = 2;
			image.fingerImageData = new byte[] { 1, 2, 3, 4, 5, (byte) position };
			record.data.add(image);
		}

		byte[] encoded = encode(record);
		FingerImageRecord parsed = parse(new FingerImageRecord(), encoded);

		// Neither the finger count nor the record length was set: two added images come back as a
		// count of 2.
		assertEquals(2, parsed.header.numberOfFingers);
		assertEquals(encoded.length, parsed.header.lengthOfRecord);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 2 }, parsed.data.get(1).fingerImageData);
		assertArrayEquals(encoded, encode(parsed));
	}

	@Test
	void facialRecordRoundTrips() throws Exception {
		// no facial information block yet: encoding makes it
		FacialRecordData face = new FacialRecordData();
		face.featurePoints = new Sequence<>();
		FeaturePoint eye = new FeaturePoint();
		eye.type = 1;
		eye.x = 120;
		eye.y = 80;
		face.featurePoints.add(eye);
		face.imageInformation = new ImageInformation();
		face.imageInformation.width = 240;
		face.imageData = new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 };
		FacialRecord record = new FacialRecord();
		record.header = new FacialRecordHeader();
		record.data = new Sequence<>();
		record.data.add(face);

		byte[] encoded = encode(record);
		FacialRecord parsed = parse(new FacialRecord(), encoded);

		assertEquals(1, parsed.header.numberOfFacialImages);
		assertEquals(encoded.length, parsed.header.lengthOfRecord);
		assertEquals(1, parsed.data.get(0).facialInformation.numberOfFeaturePoints);
		assertEquals(120, parsed.data.get(0).featurePoints.get(0).x);
		assertArrayEquals(face.imageData, parsed.data.get(0).imageData);
		assertArrayEquals(encoded, encode(parsed));
	}

	@Test
	void truncatedRecordOrMissingFieldIsRefused() throws Exception {
		FingerImageRecord record = new FingerImageRecord();
		record.header = new FingerImageHeader();
		record.data = new Sequence<>();
		byte[] encoded = encode(record);
		// Dropping the last byte of an empty record must make parsing fail rather than return a
		// partial record.
		byte[] truncated = java.util.Arrays.copyOf(encoded, encoded.length - 1);

		assertThrows(EncodingException.class, () -> parse(new FingerImageRecord(), truncated));
		// The anonymous subclass adds a public field that stays null and carries no @Optional, and
		// encoding such a record throws.
		assertThrows(EncodingException.class, () -> encode(new FingerHeader() {
			public FingerHeader missing;
		}));
	}

	@Test
	void boxedNumbersNullArraysAndLongExtendedDataAreMeasured() throws Exception {
		// A boxed Integer 7 is written as the four bytes 0, 0, 0, 7, most significant first, and
		// the @Optional null array adds no bytes.
		Constructed record = new Constructed() {
			public Integer number = 7;
			@Optional
			public byte[] absent;
		};
		assertArrayEquals(new byte[] { 0, 0, 0, 7 }, encode(record));

		// a length of 0x8000 is unsigned
		byte[] block = new byte[2 + 0x8000];
		// Bytes 0x80, 0x00 give a length of 0x8000 = 32768; read as a signed short it would be
		// -32768. The buffer holds exactly that many data bytes after the two length bytes.
		block[0] = (byte) 0x80;
		assertEquals(0x8000, parse(new ExtendedDataBlock(), block).extendedData.data.length);
	}
}
