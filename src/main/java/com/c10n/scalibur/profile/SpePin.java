/*
 * A Pin that can also hand out a related Spe through getSpe.
 */
package com.c10n.scalibur.profile;

public interface SpePin extends Pin {

	public Spe getSpe();
}
