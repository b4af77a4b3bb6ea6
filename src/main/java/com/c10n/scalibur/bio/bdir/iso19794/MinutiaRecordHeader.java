/*
 * Minutiae record header; its byte numberOfViews goes straight to the sequence parser as the count
 * of finger records.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;

public class MinutiaRecordHeader extends Constructed {
	public int formatIdentifier = 0x464D5200; // 'F', 'M', 'R', 0x00
	public int versionNumber = 0x20323000; // ' ', '2', '0', 0x00
	public int lengthOfRecord;
	public short captureEquipment;
	public short imageSizeX;
	public short imageSizeY;
	public short xResolution;
	public short yResolution;
	public byte numberOfViews;
	public byte rfu;
}
