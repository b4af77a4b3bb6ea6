package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.card.Callback;

import java.util.Arrays;

/**
 * This type of callback is used to ask a caller for a PIN credential. The caller
 * has the responsibility to let the user enter the PIN credential and return it
 * for use in the operation. The PIN value is cleared with
 * {@link java.util.Arrays#fill(char[], char)} when the returned
 * {@link PinValue} is closed.
 *
 */
public interface PinCallback extends Callback {

	public static class PinValue implements AutoCloseable {

		private char[] value;

		public PinValue(char[] value) {
			this.value = value;
		}

		/**
		 * Returns the held array itself, not a copy, so it reads as zeros once closed.
		 */
		public char[] getValue() {
			return value;
		}

		/**
		 * The value must be non-null, because Arrays.fill throws NullPointerException otherwise.
		 */
		public void close() {
			Arrays.fill(value, (char) 0);
		}

	}

	/**
	 * Gets the PIN credential from the caller.
	 *
	 * @return the PIN credential
	 */
	PinValue getPin() throws Exception;
}
