package com.c10n.asn1.cvc;

import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.annotation.Tag;
import com.c10n.utilities.coder.Hex;

/**
 * Discretionary data in a primitive form
 */
@Tag(0x73)
public class DiscretionaryDataPrimitive extends GenericPrimitive {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -7039098957587119464L;

	/**
	 * Default constructor
	 */
	public DiscretionaryDataPrimitive() {
		super();
	}

	/**
	 * Create a discretionary data raw object from a byte array
	 *
	 * @param value
	 *            Value
	 */
	public DiscretionaryDataPrimitive(byte[] value) {
		// The array is stored as given, not copied, so later changes by the caller show through.
		this.value = value;
	}

	/**
	 * Create a discretionary data raw object from a byte array
	 *
	 * @param tag
	 *            Tag of value
	 * @param value
	 *            Value
	 */
	public DiscretionaryDataPrimitive(int tag, byte[] value) {
		this.value = value;
		// The caller's tag is parsed and set on this instance, so it need not be 0x73.
		setDynamicTag(new ParsedTag(tag));
	}

	@Override
	public String toString() {
		return Hex.encode(value, " ");
	}

}
