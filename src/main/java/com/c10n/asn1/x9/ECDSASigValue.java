/*
 * Holds the two integers of an ECDSA signature, r and s, in their DER SEQUENCE form, and converts
 * them to and from the plain form. In the plain form each integer is padded to the curve order's
 * byte length and r is followed by s. Parsed input fills r and s; getPlainSignature reads them and
 * setPlainSignature overwrites them.
 */
package com.c10n.asn1.x9;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.universal.ASN1Integer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

@Tag(0x30)
public class ECDSASigValue extends Constructed
{
	private static final long serialVersionUID = -30893598524296294L;
	public ASN1Integer r;
	public ASN1Integer s;
	
	public ECDSASigValue(byte[] value) throws ASN1Exception, IOException
	{
		// Fills r and s from the BER-decoded bytes.
		parse(BERParser.parse(value));
	}
	
	public ECDSASigValue()
	{
		super();
	}
	
	public byte[] getPlainSignature(ECParameterSpec spec) throws ASN1Exception
	{
		// This is the number of bytes needed for the order, rounded up: a 256-bit order gives
		// (256+7)/8 = 32 and a 521-bit order gives 66.
		int length = (spec.getOrder().bitLength() + 7) / 8;
		return getPlainSignature(length);
	}
	
	public byte[] getPlainSignature(ECNamedCurveParameterSpec spec) throws ASN1Exception
	{
		int length = (spec.getN().bitLength() + 7) / 8;
		return getPlainSignature(length);
	}
	
	public byte[] getPlainSignature(int length) throws ASN1Exception
	{
		byte[] plainR = UnsignedInteger.toOctetString(r.getBigInteger(), length, true);
		// Each half must come out at exactly length bytes or an exception is thrown, so a returned
		// result is always 2*length bytes.
		if (plainR.length != length)
		{
			throw new ASN1Exception("r has not order length");
		}
		byte[] plainS = UnsignedInteger.toOctetString(s.getBigInteger(), length, true);
		if (plainS.length != length)
		{
			throw new ASN1Exception("s has not order length");
		}
		byte[] result = new byte[plainR.length + plainS.length];
		System.arraycopy(plainR, 0, result, 0, plainR.length);
		System.arraycopy(plainS, 0, result, plainR.length, plainS.length);
		return result;
	}
	
	public void setPlainSignature(byte[] plain) throws ASN1Exception
	{
		// Both halves must have the same width, so an odd length is rejected; an empty array
		// passes and sets both r and s to 0.
		if (plain.length % 2 != 0)
		{
			throw new ASN1Exception("Length of ECDSA plain signature is not even");
		}
		byte[] plainR = new byte[plain.length / 2];
		System.arraycopy(plain, 0, plainR, 0, plainR.length);
		// Signum 1 reads the bytes as unsigned, so a half whose first bit is set still gives a
		// positive integer.
		r = new ASN1Integer(new BigInteger(1, plainR));
		byte[] plainS = new byte[plain.length / 2];
		System.arraycopy(plain, plainR.length, plainS, 0, plainS.length);
		s = new ASN1Integer(new BigInteger(1, plainS));
	}
}
