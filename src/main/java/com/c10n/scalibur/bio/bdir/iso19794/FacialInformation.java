/*
 * Field holder for one image's facial data. FacialRecordData.encodeTo fills in its length and
 * feature-point count, and three int fields carry @Length(3).
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.annotation.Length;

public class FacialInformation extends Constructed {
	public int facialRecordDataLength;
	public short numberOfFeaturePoints;
	public byte gender = 0;
	public byte eyeColour = 0;
	public byte hairColour = 0;
	@Length(3)
	public int propertyMask = 0;
	public short expression = 0;
	@Length(3)
	public int poseAngle = 0;
	@Length(3)
	public int poseAngleUncertainty = 0;
}
