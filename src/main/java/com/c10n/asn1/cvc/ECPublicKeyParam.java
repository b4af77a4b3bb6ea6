package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.OctetString;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * Public EC key parameters
 */
public class ECPublicKeyParam extends PublicKeyParam {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -7456882012314056662L;

	/**
	 * Prime modulus (P)
	 */
	@Tag(129)
	@Optional
	public UnsignedInteger primeModulus;

	/**
	 * First coefficient (A)
	 */
	@Tag(130)
	@Optional
	public UnsignedInteger firstCoefficient;

	/**
	 * Second coefficient (B)
	 */
	@Tag(131)
	@Optional
	public UnsignedInteger secondCoefficient;

	/**
	 * Base point (G)
	 */
	@Tag(132)
	@Optional
	public OctetString basePoint;

	/**
	 * Order (R)
	 */
	@Tag(133)
	@Optional
	public UnsignedInteger order;

	/**
	 * Public point (Y)
	 */
	@Tag(134)
	public OctetString publicPoint;

	/**
	 * Cofactor (F)
	 */
	@Tag(135)
	@Optional
	public UnsignedInteger cofactor;

	/**
	 * Default constructor
	 */
	public ECPublicKeyParam() {
	}

	/**
	 * Create a new public key parameters structure
	 *
	 * @param publicKey
	 *            Public EC key to encode
	 * @param includeDomainParams
	 *            Include domain parameters
	 */
	public ECPublicKeyParam(ECPublicKey publicKey, boolean includeDomainParams) throws ASN1Exception {

		// Get the field, only prime fields are supported
		ECField f = publicKey.getParams().getCurve().getField();
		// getParameterSpec rebuilds the curve only as ECFieldFp, so other field types are rejected
		// up front.
		if (!(f instanceof ECFieldFp)) {
			throw new ASN1Exception("Only ECFieldFp is supported");
		}
		ECFieldFp fp = (ECFieldFp) f;

		// Record public point
		publicPoint = new OctetString(encodePoint(publicKey.getW(), f));

		// Record domain parameters (if needed)
		if (includeDomainParams) {
			// All six domain fields are set together, so a non-null primeModulus implies the
			// others are set too. Cofactor is later read through intValue and must stay below
			// 2^31.
			EllipticCurve curve = publicKey.getParams().getCurve();
			ECPoint g = publicKey.getParams().getGenerator();

			// Record parameters
			primeModulus = new UnsignedInteger(fp.getP());
			firstCoefficient = new UnsignedInteger(curve.getA());
			secondCoefficient = new UnsignedInteger(curve.getB());
			basePoint = new OctetString(encodePoint(g, f));
			order = new UnsignedInteger(publicKey.getParams().getOrder());
			cofactor = new UnsignedInteger(publicKey.getParams().getCofactor());
		}

	}

	/**
	 * Encode an uncompressed point on an elliptic curve to an octet string
	 *
	 * @param point
	 *            Point
	 * @param field
	 *            Affine field for point (prime or binary)
	 * @return Octetstring representation
	 */
	public static byte[] encodePoint(ECPoint point, ECField field) {

		// Create buffer
		int octetLength = (field.getFieldSize() + 7) / 8;
		// The byte length rounds the field bits up: 256 bits gives 32 and 521 bits gives 66. Short
		// coordinates are left-padded with zeros, and the extra sign byte is dropped.
		byte[] x = UnsignedInteger.toOctetString(point.getAffineX(), octetLength, true);
		// Both coordinates must have exactly the fixed width that decodePoint splits on.
		if (x.length != octetLength) {
			throw new IllegalArgumentException("X has wrong size");
		}
		byte[] y = UnsignedInteger.toOctetString(point.getAffineY(), octetLength, true);
		if (y.length != octetLength) {
			throw new IllegalArgumentException("Y has wrong size");
		}
		// For example, 32-byte coordinates give 65 bytes: 0x04, then X, then Y.
		byte[] encoded = new byte[1 + octetLength * 2];

		// Encode
		encoded[0] = 0x04;
		System.arraycopy(x, 0, encoded, 1, octetLength);
		System.arraycopy(y, 0, encoded, 1 + octetLength, octetLength);

		return encoded;

	}

	/**
	 * Decode a point on a curve from an octet string
	 *
	 * @param octetString
	 *            Point encoding
	 * @return Decoded point
	 */
	public static ECPoint decodePoint(byte[] octetString) {

		// Read header
		if (octetString.length % 2 != 1) {
			// An uncompressed point is 1 + 2n bytes, so its length is always odd. An empty array
			// also fails here.
			throw new IllegalArgumentException("Wrong EC point format");
		}

		// Determine format
		if (octetString[0] != 0x04) {
			// Compressed forms with other first bytes are rejected.
			throw new IllegalArgumentException("Only uncompressed EC points are supported");
		} else {
			// Integer division drops the header byte: 65 / 2 = 32 bytes per coordinate.
			int length = octetString.length / 2;
			byte[] x = new byte[length];
			byte[] y = new byte[length];

			System.arraycopy(octetString, 1, x, 0, x.length);
			System.arraycopy(octetString, 1 + x.length, y, 0, y.length);

			// Signum 1 reads the coordinates as unsigned, so a first byte of 0x80 or higher stays
			// positive.
			return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
		}
	}

	public PublicKey getPublicKey(String providerString, ECParameterSpec parameterSpec)
		throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, ASN1Exception {
		// Security.getProvider returns null for an unknown name, which selects the BC lookup
		// below.
		return getPublicKey(parameterSpec, Security.getProvider(providerString));
	}

	@Override
	public PublicKey getPublicKey(AlgorithmParameterSpec parameterSpec, @SuppressWarnings("hiding") Provider provider)
		throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, ASN1Exception {

		// Get point
		ECPoint pp = decodePoint(publicPoint.getValue());

		// Which parameters spec to use
		AlgorithmParameterSpec ecParams;
		// Parameters encoded in this structure take precedence. The caller's spec is used only
		// when primeModulus is absent.
		if (!isParameterSpecMissing()) {
			ecParams = getParameterSpec();
		} else {
			ecParams = parameterSpec;
		}

		// We may have to convert the elliptic curve spec
		if (ecParams instanceof org.bouncycastle.jce.spec.ECParameterSpec) {
			// Bouncy Castle's spec type is not a java.security.spec.ECParameterSpec, so it is
			// converted before the cast below. Any other type fails that cast.
			org.bouncycastle.jce.spec.ECParameterSpec bcSpec = (org.bouncycastle.jce.spec.ECParameterSpec) ecParams;

			// Create converted version
			ecParams = EC5Util.convertSpec(EC5Util.convertCurve(bcSpec.getCurve(), null), bcSpec);
		}

		// Build key spec and return key
		ECPublicKeySpec keySpec = new ECPublicKeySpec(pp, (ECParameterSpec) ecParams);
		KeyFactory kf;
		if (provider == null) {
			// With no provider, the factory is looked up under the name BC. This throws
			// NoSuchProviderException if that provider is not installed.
			kf = KeyFactory.getInstance("EC", "BC");
		} else {
			kf = KeyFactory.getInstance("EC", provider);
		}
		return kf.generatePublic(keySpec);

	}

	@Override
	public boolean isParameterSpecOmissible() {
		// EC keys may omit domain parameters, in which case getPublicKey takes them from its
		// argument.
		return true;
	}

	@Override
	public boolean isParameterSpecMissing() {
		// Only primeModulus is checked, because the constructor sets all domain fields together.
		return primeModulus == null;
	}

	@Override
	public AlgorithmParameterSpec getParameterSpec() throws ASN1Exception {
		// Failing here gives ASN1Exception instead of a NullPointerException on the first field
		// read.
		if (isParameterSpecMissing()) {
			throw new ASN1Exception("ParameterSpec is missing");
		}

		// Decode prime modulus
		ECFieldFp ecField = new ECFieldFp(primeModulus.getBigInteger());

		// Decode coefficients
		BigInteger a = firstCoefficient.getBigInteger();
		BigInteger b = secondCoefficient.getBigInteger();

		// Build elliptic curve
		EllipticCurve ec = new EllipticCurve(ecField, a, b);

		// Decode base point
		ECPoint g = decodePoint(basePoint.getValue());

		// Build the spec
		return new ECParameterSpec(ec, g, order.getBigInteger(), cofactor.intValue());
	}

	@Override
	public boolean compareDomainParameter(PublicKeyParam keyParams) throws ASN1Exception {
		if (keyParams == null) {
			return false;
		}

		// The classes should be the same
		if (getClass() != keyParams.getClass()) {
			return false;
		}

		// Now compare the parameter structure and return false if mismatch
		ECPublicKeyParam ecPublicKeyParam = (ECPublicKeyParam) keyParams;
		// Missing parameters on either side throw rather than return false.
		if (isParameterSpecMissing()) {
			throw new ASN1Exception("ParameterSpec is missing");
		}
		if (ecPublicKeyParam.isParameterSpecMissing()) {
			throw new ASN1Exception("ParameterSpec is missing");
		}
		// Fields are compared as raw bytes, not numerically, so a value carrying an extra leading
		// zero byte counts as different.
		if (!Arrays.equals(primeModulus.getValue(), ecPublicKeyParam.primeModulus.getValue())) {
			return false;
		}
		if (!Arrays.equals(firstCoefficient.getValue(), ecPublicKeyParam.firstCoefficient.getValue())) {
			return false;
		}
		if (!Arrays.equals(secondCoefficient.getValue(), ecPublicKeyParam.secondCoefficient.getValue())) {
			return false;
		}
		if (!Arrays.equals(basePoint.getValue(), ecPublicKeyParam.basePoint.getValue())) {
			return false;
		}
		if (!Arrays.equals(order.getValue(), ecPublicKeyParam.order.getValue())) {
			return false;
		}
		if (!Arrays.equals(cofactor.getValue(), ecPublicKeyParam.cofactor.getValue())) {
			return false;
		}

		// Seems to match !
		return true;

	}

}
