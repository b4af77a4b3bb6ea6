/*
 * Stores a BIT STRING (tag 3) whose first content byte counts the unused trailing bits and whose
 * later bytes hold the bits, most significant first. The BigInteger constructor sizes the buffer
 * and then fills it through setBit, and getBit reads the same layout, so both methods must keep
 * the same index-to-mask mapping.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.InnerTag;
import com.c10n.asn1.annotation.Tag;

import java.math.BigInteger;

@Tag(3)
@InnerTag(3)
public class BitString extends GenericPrimitive {
	private static final long serialVersionUID = 8962239987564674582L;
	
	public BitString() {
		value = new byte[] { 0x00 };
	}
	
	public BitString(BigInteger bigInteger) {
		int lengthInBits = bigInteger.bitLength();
		if (0 == lengthInBits) {
			value = new byte[] { 0x00 };
		} else {
			int lengthInBytes = (lengthInBits + 7) / 8;
			value = new byte[lengthInBytes + 1];
			// Example: bitLength 10 needs 2 bytes, or 16 bits, so the leading byte records 6
			// unused bits.
			value[0] = (byte) (lengthInBytes * 8 - lengthInBits);
			// Integer bit i, counted from the least significant end, becomes string bit i, so the
			// integer's lowest bit lands in the top bit of the first data byte.
			for (int i = 0; i < lengthInBits; ++i) {
				if (bigInteger.testBit(i)) {
					setBit(i, true);
				}
			}
		}
	}

	public boolean getBit(int index) {
		if (0 > index) {
			throw new IllegalArgumentException("Index is negative");
		}
		int unused = 0x07 & getValue()[0];
		int size = getLength() - 1;
		size = size * 8 - unused;
		if (index >= size) {
			return false;
		} else {
			int idxByte = 1 + (index / 8);
			// Bit 0 is the top bit of the first data byte, so index 9 maps to byte 2 with mask
			// 0x40.
			int mask = 0x80 >> (index % 8);
			return (value[idxByte] & mask) != 0;
		}
	}

	public void setBit(int index, boolean bit) {
		if (0 > index) {
			throw new IllegalArgumentException("Index is negative");
		}
		int unused = 0x07 & getValue()[0];
		int size = getLength() - 1;
		size = size * 8 - unused;
		// Clearing a bit past the end does nothing, but setting one there throws, because the
		// buffer never grows.
		if (index >= size) {
			if (bit) {
				throw new IllegalArgumentException("Index is out of range");
			} else {
				return;
			}
		} else {
			int idxByte = 1 + (index / 8);
			int mask = 0x80 >> (index % 8);
			if (bit) {
				value[idxByte] |= mask;
			} else {
				value[idxByte] &= ~mask;
			}
		}
	}
}
