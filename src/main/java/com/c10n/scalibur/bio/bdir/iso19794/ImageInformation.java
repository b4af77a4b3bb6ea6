package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;

/**
 * Every field defaults to zero; width and height must be set by the caller.
 */
public class ImageInformation extends Constructed {
	public byte faceImageType = (byte) 0x00;
	public byte imageDataType = (byte) 0x00; // jpeg
	public short width;
	public short height;
	public byte imageColourSpace = (byte) 0x00;
	public byte sourceType = (byte) 0x00;
	public short deviceType = 0x00;
	public short quality = 0x00;
}
