package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.EncodingException;
import com.c10n.scalibur.bio.bdir.Sequence;

import java.io.InputStream;
import java.io.OutputStream;

public class FacialRecord extends Constructed {
	public FacialRecordHeader header;
	public Sequence<FacialRecordData> data;

	@Override
	public void encodeTo(OutputStream strm) throws EncodingException {
		// numberOfFacialImages is a short, so at most 32767 entries can be counted.
		if(data.size() > Short.MAX_VALUE) throw new EncodingException();
		
		// Header fields are set before super.encodeTo so the written header matches the current
		// data.
		// Each entry's facial information block is counted, so a missing one is created first, as
		// FacialRecordData.encodeTo would.
		for (FacialRecordData entry : data) {
			if (entry.facialInformation == null) entry.facialInformation = new FacialInformation();
		}
		header.lengthOfRecord = getLength();
		header.numberOfFacialImages = (short)data.size();
		
		super.encodeTo(strm);
	}

	@Override
	public void parseFrom(InputStream strm) throws EncodingException {
		header = new FacialRecordHeader();
		header.parseFrom(strm);

		data = new Sequence<FacialRecordData>();
		data.parseFrom(strm, FacialRecordData.class, header.numberOfFacialImages);
	}
}
