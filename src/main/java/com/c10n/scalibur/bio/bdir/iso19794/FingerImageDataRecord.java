package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.EncodingException;

import java.io.OutputStream;

public class FingerImageDataRecord extends Constructed {
	public int lengthOfFingerDataBlock; // length of the whole block, including the fingerImageData
	public byte fingerPosition;
	public byte countOfViews;
	public byte viewNumber;
	public byte fingerImageQuality;
	public byte impressionType;
	public short horizontalLineLength;
	public short verticalLineLength;
	public byte reserved;
	/**
	 * No count field exists for these bytes; their size is carried only by
	 * lengthOfFingerDataBlock.
	 */
	public byte[] fingerImageData;

	@Override
	public void encodeTo(OutputStream strm) throws EncodingException {
		// update the length of the finger data block (i.e. including this field's length)
		lengthOfFingerDataBlock = getLength();
		super.encodeTo(strm);
	}

	/**
	 * Read by the parser for fingerImageData: the block less the 14 bytes of the fields before it.
	 */
	public int fingerImageDataLength() {
		return lengthOfFingerDataBlock - 14;
	}
}
