package com.c10n.utilities.coder;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each byte to the underlying stream as two hex digits, in the case of {@link Hex}, with
 * no separator and no buffering.
 */
public class HexEncoderOutputStream extends FilterOutputStream {

	public HexEncoderOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(Hex.DIGITS[(b >> 4) & 0x0F]);
		out.write(Hex.DIGITS[b & 0x0F]);
	}
}
