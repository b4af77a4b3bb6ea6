/*
 * A one-method callback whose step can stop the caller's work by throwing CanceledException.
 */
package com.c10n.scalibur;

public interface ProgressCallback {
	public void step() throws CanceledException;
}
