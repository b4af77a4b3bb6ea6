/*
 * One minutia point whose x short packs a 2-bit type above a 14-bit coordinate; toString splits
 * them, so x 0x4005 prints x=5, type=1.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;

public class FingerMinutiaeData extends Constructed {
	public short x;
	public short y;
	public byte angle;
	public byte quality;

	@Override
	public String toString() {
		return "FingerMinutiaeData [x=" + (x & 0x3FFF) + ", y=" + y + ", type=" + ((x >> 14) & 0x3)
				+ ", angle=" + angle + ", quality=" + quality + "]";
	};
}
