/*
 * Facial record header; FacialRecord.encodeTo sets lengthOfRecord and numberOfFacialImages before
 * it writes.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;

public class FacialRecordHeader extends Constructed {
	public int formatIdentifier = 0x46414300; // 'F', 'A', 'C', 0x00
	public int versionNumber = 0x30313000; // '0', '1', '0', 0x00
	public int lengthOfRecord;
	public short numberOfFacialImages;
}
