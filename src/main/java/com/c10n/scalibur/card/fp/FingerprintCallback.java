package com.c10n.scalibur.card.fp;

import com.c10n.scalibur.card.Callback;

import java.util.Arrays;

/**
 * This type of callback is used to ask a caller, a user interface or a
 * scanner, for fresh fingerprint minutiae in the format of the card. The
 * minutiae are cleared with {@link java.util.Arrays#fill(byte[], byte)} when
 * the returned {@link Minutiae} is closed.
 */
public interface FingerprintCallback extends Callback {

	public static class Minutiae implements AutoCloseable {

		private byte[] value;

		public Minutiae(byte[] value) {
			this.value = value;
		}

		/**
		 * Returns the held array itself, not a copy.
		 */
		public byte[] getValue() {
			return value;
		}

		public void close() {
			Arrays.fill(value, (byte) 0);
		}

	}

	/**
	 * Gets the minutiae from the caller.
	 *
	 * @return the minutiae
	 */
	Minutiae getMinutiae() throws Exception;
}
