/*
 * One finger's minutiae. parseFrom reads a FingerHeader, then as many minutiae as its count gives,
 * then an extended data block, all from one shared stream, so the order of these calls must match
 * the byte layout.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.EncodingException;
import com.c10n.scalibur.bio.bdir.Sequence;

import java.io.InputStream;

public class SingleFingerRecord extends Constructed {
	public FingerHeader header;
	public Sequence<FingerMinutiaeData> data;
	public ExtendedDataBlock edb;

	@Override
	public void parseFrom(InputStream strm) throws EncodingException {
		header = new FingerHeader();
		header.parseFrom(strm);

		data = new Sequence<FingerMinutiaeData>();
		data.parseFrom(strm, FingerMinutiaeData.class, header.numberOfMinutiae);

		edb = new ExtendedDataBlock();
		edb.parseFrom(strm);
	}
}
