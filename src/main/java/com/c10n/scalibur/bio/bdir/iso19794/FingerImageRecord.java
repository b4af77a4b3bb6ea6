/*
 * A header plus a counted sequence of finger image data records. encodeTo refreshes the header's
 * length and finger count before writing, and parseFrom reads the header first because its count
 * sizes the sequence.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.EncodingException;
import com.c10n.scalibur.bio.bdir.Sequence;

import java.io.InputStream;
import java.io.OutputStream;

public class FingerImageRecord extends Constructed {
	public FingerImageHeader header;
	public Sequence<FingerImageDataRecord> data;

	@Override
	public void encodeTo(OutputStream strm) throws EncodingException {
		// ensure header length is correct => length of header + length of data
		header.lengthOfRecord = header.getLength() + data.getLength();
		if(data.size() > 255)
			throw new EncodingException("too many fingers");

		// Counts up to 255 survive the byte cast: 200 becomes -56, and parseFrom gets 200 back
		// with & 0xFF.
		header.numberOfFingers = (byte) data.size();
		super.encodeTo(strm);
	}

	@Override
	public void parseFrom(InputStream strm) throws EncodingException {
		header = new FingerImageHeader();
		header.parseFrom(strm);

		data = new Sequence<FingerImageDataRecord>();
		data.parseFrom(strm, FingerImageDataRecord.class, header.numberOfFingers & 0xFF);
	}
}
