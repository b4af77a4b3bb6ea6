/*
 * Plain field holder for one facial feature point, read in counted sequences.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;

public class FeaturePoint extends Constructed {
	public byte type;
	public byte code;
	public short x;
	public short y;
	public short reserved;
}
