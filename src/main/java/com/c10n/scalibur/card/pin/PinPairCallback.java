package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.card.Callback;

import java.util.Arrays;

/**
 * This type of callback is used to ask a caller for a PIN object operation that
 * needs two credentials. The user enters the credentials and they are
 * returned as a {@link PinPair}. The pair is a {@link java.lang.AutoCloseable}
 * object; closing it clears both credential values with
 * {@link java.util.Arrays#fill(char[], char)}.
 */
public interface PinPairCallback extends Callback {

	public static class PinPair implements AutoCloseable {

		private char[] first;
		private char[] second;

		public PinPair(char[] first, char[] second) {
			this.first = first;
			this.second = second;
		}

		/**
		 * Returns the stored array, not a copy. After close it holds only zeros.
		 */
		public char[] getFirst() {
			return first;
		}

		public char[] getSecond() {
			return second;
		}

		@Override
		public void close() {
			// Both arrays must be non-null. A null first throws before second is cleared.
			Arrays.fill(first, (char) 0);
			Arrays.fill(second, (char) 0);
		}

	}
	/**
	 * Get the pair of credentials for the operation.
	 */
	PinPair getPinPair() throws Exception;

}
