/*
 * Finger image record header. FingerImageRecord fills in lengthOfRecord and numberOfFingers when
 * encoding, and it reads numberOfFingers as unsigned when parsing.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.annotation.Length;

public class FingerImageHeader extends Constructed {
	public int formatIdentifier = 0x46495200; // 'F', 'I', 'R', 0x00
	public int versionNumber = 0x30313000; // '0', '1', '0', 0x00
	/**
	 * Tagged with the value 6, fewer than a long's eight bytes.
	 */
	@Length(6)
	public long lengthOfRecord;
	public short captureDeviceID = 0x0000;
	public short imageAcquisitionLevel;
	public byte numberOfFingers;
	public byte scaleUnits;
	public short scanResolutionHoriz;
	public short scanResolutionVert;
	public short imageResolutionHoriz;
	public short imageResolutionVert;
	public byte pixelDepth;
	public byte imageCompressionAlgorithm;
	public short reserved;
}
