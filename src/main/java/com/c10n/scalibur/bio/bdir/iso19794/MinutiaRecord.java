/*
 * Minutiae record read as a header followed by numberOfViews single-finger records. The header
 * must be parsed first because its count sizes the sequence, and only parsing is overridden.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.EncodingException;
import com.c10n.scalibur.bio.bdir.Sequence;

import java.io.InputStream;

public class MinutiaRecord extends Constructed {
	public MinutiaRecordHeader header;
	public Sequence<SingleFingerRecord> data;

	@Override
	public void parseFrom(InputStream strm) throws EncodingException {
		header = new MinutiaRecordHeader();
		header.parseFrom(strm);

		data = new Sequence<SingleFingerRecord>();
		data.parseFrom(strm, SingleFingerRecord.class, header.numberOfViews);
	}
}
