/*
 * Image description block, read by FacialRecordData between the feature points and the image
 * bytes; all fields start at zero.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;

public class ImageInformation extends Constructed {
	public byte faceImageType = 0x00;
	public byte imageDataType = 0x00; // jpeg
	public short width;
	public short height;
	public byte imageColourSpace = 0x00;
	public byte sourceType = 0x00;
	public short deviceType = 0x00;
	public short quality = 0x00;
}
