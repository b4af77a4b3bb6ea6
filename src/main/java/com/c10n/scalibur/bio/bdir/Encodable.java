package com.c10n.scalibur.bio.bdir;

import java.io.OutputStream;

/**
 * A datatype that can encode itself into a stream.
 *
 *
 */
public interface Encodable {

	/**
	 * Get the length of the encoded value
	 * 
	 * @return
	 * @throws EncodingException
	 */
	public int getLength() throws EncodingException;

	/**
	 * Perform the encoding into the stream
	 * 
	 * @param stream
	 * @throws EncodingException
	 */
	public void encodeTo(OutputStream stream) throws EncodingException;

}
