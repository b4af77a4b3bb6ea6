/*
 * Limits reading to max bytes of a wrapped stream: after max bytes it returns -1, and it throws if
 * the wrapped stream ends first, e.g. max 3 over two bytes fails on the third read.
 */
package com.c10n.asn1.parser;

import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends InputStream {

  InputStream stream;

  long count = 0;
  long max;

  public BoundedInputStream(InputStream stream, long max) {
    this.stream = stream;
    this.max = max;
  }

  @Override
  public int read() throws IOException {
    if (count < max) {
      int b = stream.read();
      if (b == -1) {
        throw new IOException("unexpected EOC");
      }
      count++;
      return b;
    }
    return -1;

  }
}
