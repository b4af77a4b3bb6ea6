/*
 * Per-finger header; numberOfMinutiae sets how many minutiae SingleFingerRecord.parseFrom reads.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;

public class FingerHeader extends Constructed {
	public byte fingerPosition;
	public byte viewNumberAndImpressionType;
	public byte fingerQuality;
	public byte numberOfMinutiae;
}
