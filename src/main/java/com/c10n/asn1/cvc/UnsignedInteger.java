package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.universal.OctetString;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Unsigned integer (stored as octet string)
 */
public class UnsignedInteger extends OctetString {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1288168905728466764L;

	// Default constructor
	public UnsignedInteger() throws ASN1Exception {
		super();
	}

	/**
	 * Create a new unsigned integer with a underlying default integer type
	 *
	 * @param value
	 *            Integer value
	 * @throws ASN1Exception
	 *             Value is negative
	 */
	public UnsignedInteger(int value) throws ASN1Exception {
		if (value < 0) {
			throw new ASN1Exception("Value is negative");
		}
		// For example, 200 gives 00 C8 from toByteArray, and after the sign byte is dropped C8 is
		// stored.
		this.value = toUnsignedByteArray(BigInteger.valueOf(value));
	}

	/**
	 * Create a new unsigned integer
	 *
	 * @param value
	 *            Value of integer
	 * @throws ASN1Exception
	 *             Value is negative
	 */
	public UnsignedInteger(BigInteger value) throws ASN1Exception {
		if (value.signum() < 0) {
			throw new ASN1Exception("Value is negative");
		}
		this.value = toUnsignedByteArray(value);
	}

	/**
	 * Create a unsigned integer from a byte array
	 *
	 * @param value
	 *            Value of integer
	 */
	public UnsignedInteger(byte[] value) {
		// The bytes are stored as given: not copied and not checked. Any content is read as
		// unsigned.
		this.value = value;
	}

	/**
	 * Get value as big integer
	 *
	 * @return Big integer
	 */
	public BigInteger getBigInteger() {
		// Signum 1 reads the bytes as a magnitude, so C8 is 200, not -56. An empty array gives
		// zero.
		return new BigInteger(1, value);
	}

	/**
	 * Get value as integer
	 *
	 * @return Value as integer
	 * @throws ASN1Exception
	 *             Value is to big for default integer type
	 */
	public int intValue() throws ASN1Exception {
		BigInteger bigInt = new BigInteger(1, value);
		if (bigInt.signum() < 0) {
			throw new ASN1Exception("Value is to big for int type");
		}
		// A bit length of 32 or more cannot fit a signed int. 0x80000000 has bit length 32 and is
		// rejected, while 0x7FFFFFFF passes.
		if (bigInt.bitLength() >= 32) {
			throw new ASN1Exception("Value is to big for int type");
		}
		return bigInt.intValue();
	}

	/**
	 * Encode a big integer in an unsigned byte array. This is not exactly the same as is done when a BigInteger is
	 * created, since Java allows sompe big integers to exceed the given number of bytes (they are considered unsigned)
	 * during creation. If the BigInteger is then converted back to a byte array, Java will occasionally add an extra
	 * leading zero so that the MSB is kept free. This method also tries to be clever by always removing a leading zero
	 * in case the underlying number maps to the given number of bytes only.
	 *
	 * @param bigInteger
	 *            Big integer
	 * @return Byte array
	 */
	public static byte[] toUnsignedByteArray(BigInteger bigInteger) {
		// Size 0 never pads, so only a sign byte is trimmed. Zero stays the single byte 00.
		return toOctetString(bigInteger, 0, true);
	}

	/**
	 * Encode a big integer in an unsigned byte array. This is not exactly the same as is done when a BigInteger is
	 * created, since Java allows some big integers to exceed the given number of bytes (they are considered unsigned)
	 * during creation. If the BigInteger is then converted back to a byte array, Java will occasionally add an extra
	 * leading zero so that the MSB is kept free. This method also tries to be clever by always removing a leading zero
	 * in case the underlying number maps to the given number of bytes only.
	 *
	 * @param bigInteger
	 *            Big integer
	 * @param size
	 *            Expected size of octet string. This is ignored if less than the raw octet string
	 * @param removeLeadingZero
	 *            Remove any leading zero down to appropriate length if not needed
	 * @return Byte array
	 */
	public static byte[] toOctetString(BigInteger bigInteger, int size, boolean removeLeadingZero) {
		byte[] octetString = bigInteger.toByteArray();
		// Short values are left-filled up to size. For example, 5 with size 4 gives 00 00 00 05.
		if (octetString.length < size) {
			byte[] encoded = new byte[size];
			if (bigInteger.signum() < 0) {
				// Negative values pad with FF so the two's complement value is kept.
				Arrays.fill(encoded, (byte) 0xFF);
			}
			System.arraycopy(octetString, 0, encoded, size - octetString.length, octetString.length);
			return encoded;
		} else {
			if (removeLeadingZero) {
				// A zero first byte is dropped only when the array is longer than size. For
				// example, 255 gives 00 FF, which becomes FF for size 0 or 1 but stays 00 FF for
				// size 2.
				if (octetString.length > 1 && octetString[0] == 0) {
					if (octetString.length > size) {
						byte[] trimmed = new byte[octetString.length - 1];
						System.arraycopy(octetString, 1, trimmed, 0, trimmed.length);
						return trimmed;
					}
				}
			}
			// Values wider than size come back at full length, so callers check the length
			// themselves, as encodePoint does.
			return octetString;
		}
	}

}
