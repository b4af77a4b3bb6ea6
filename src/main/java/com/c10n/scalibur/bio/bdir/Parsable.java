package com.c10n.scalibur.bio.bdir;

import java.io.InputStream;

/**
 * A datatype that can parse its content from a stream.
 *
 *
 */
public interface Parsable extends Encodable {

	/**
	 * Parse its own content from the stream
	 * 
	 * @param stream
	 * @throws EncodingException
	 */
	public void parseFrom(InputStream stream) throws EncodingException;
}
