package com.c10n.scalibur.bio.bdir;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The class for encoding sequences of parsable items.
 * The sequence is like an array list with special properties
 * that relate to the parsing process
 * 
 * @see Parsable
 * @see ArrayList
 *
 * @param <Type>
 */
public class Sequence<Type extends Parsable> extends ArrayList<Type> implements Encodable {

	private static final long serialVersionUID = -2174962164157570134L;

	/**
	 * The length is the sum over the current elements. An empty sequence has length 0 and encodes
	 * to nothing.
	 */
	public int getLength() throws EncodingException {
		int length = 0;
		for (Type c : this) {
			length += c.getLength();
		}
		return length;
	}

	public void encodeTo(OutputStream stream) throws EncodingException {
		for (Type c : this) {
			c.encodeTo(stream);
		}
	}

	/**
	 * The count is not in the data, so the caller supplies it. Elements are read back to back, and
	 * a count of zero or less reads nothing.
	 */
	public void parseFrom(InputStream stream, Class<Type> elementClass, int number) throws EncodingException {
		try {
			for (int i = 0; i < number; i++) {
				Parsable instance = elementClass.newInstance();
				instance.parseFrom(stream);
				add(elementClass.cast(instance));
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new EncodingException(e);
		}
	}

}
