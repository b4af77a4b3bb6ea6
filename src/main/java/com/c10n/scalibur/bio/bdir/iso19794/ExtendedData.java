/*
 * Constructed subtype with one raw byte array and no overrides.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;

public class ExtendedData extends Constructed {
	public byte[] data;
}
