/*
 * Holds an INTEGER (tag 2) as the big-endian two's-complement bytes from BigInteger.toByteArray,
 * and turns them back into a BigInteger or into an int that is checked for range.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Tag;

import java.math.BigInteger;

@Tag(2)
public class ASN1Integer extends GenericPrimitive {
	private static final long serialVersionUID = 8802825918973691662L;

	public ASN1Integer() {
	}

	public ASN1Integer(BigInteger bigInteger) {
		super();
		this.value = bigInteger.toByteArray();
	}
	
	public ASN1Integer(long longInteger) {
		this(BigInteger.valueOf(longInteger));
	}

	public BigInteger getBigInteger() {
		BigInteger bigInteger;

		bigInteger = new BigInteger(value);

		return bigInteger;
	}

	public int getInt() throws ASN1Exception {
		BigInteger bigInteger = getBigInteger();
		int intValue = bigInteger.intValue();
		// Narrowing to int keeps only the low 32 bits, so a round-trip compare catches overflow:
		// 2^31 becomes -2^31, the two differ, and the call throws.
		if (0 != bigInteger.compareTo(BigInteger.valueOf(intValue))) {
			throw new ASN1Exception("unable to convert ASN1Interger to int");
		}
		return intValue;
	}
}
