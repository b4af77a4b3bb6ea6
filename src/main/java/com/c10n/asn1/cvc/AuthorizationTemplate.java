/*
 * Constructed element tagged 32588 that pairs a role object identifier with discretionary data
 * bytes. The role-and-access constructor packs a two-bit role and an access bit mask into those
 * bytes, with a length chosen by the identifier. getAccess unpacks the mask again and drops the
 * role bits.
 */
package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.OctetString;

import java.io.IOException;

@Tag(32588)
public class AuthorizationTemplate extends Constructed {

	private static final long serialVersionUID = 5678043823607221641L;

	/**
	 * Each value is the two-bit number placed in the top bits of the first discretionary byte.
	 */
	public enum Role {
		CVCA(3), DVDomestic(2), DVForeigen(1), IS(0);
		
		int value;
		
		Role(int v) {
			value = v;
		}
		
		public int getValue() {
			return value;
		}
	}

	public ObjectIdentifier objectIdentifier;

	@Tag(0x53)
	public OctetString discretionaryData;

	static final String id_roles = "0.4.0.127.0.7.3.1.2";

	public static final String id_IS = id_roles + ".1";

	public static final String id_AT = id_roles + ".2";

	public static final String id_ST = id_roles + ".3";

	public static final String id_ar_Terminal = "1.0.18013.3.3.1";

	public static final long DG3 = 0x01;

	public static final long DG4 = 0x02;

	public static final long Read_eID = 0x20;

	public AuthorizationTemplate() throws ASN1Exception, IOException {
	}

	public AuthorizationTemplate(String roleOid, byte[] discretionaryData)
			throws IOException {
		objectIdentifier = new ObjectIdentifier(roleOid);
		this.discretionaryData = new OctetString(discretionaryData);
	}

	/**
	 * Throws IllegalArgumentException for any other identifier. Only the low 6 bits of access
	 * survive for id_IS and id_ST, and only the low 38 for id_AT. For example, role DVDomestic (2)
	 * with access 0x03 under id_IS gives the single byte 0x80 | 0x03 = 0x83.
	 */
	public AuthorizationTemplate(String roleOid, Role role, long access)
			throws IOException {
		byte[] discretionaryData;

		// IS and ST roles carry 1 byte of access data, AT carries 5 bytes
		if (roleOid.equals(id_IS) || roleOid.equals(id_ST)) {
			discretionaryData = new byte[1];
			discretionaryData[0] = (byte) ((role.getValue() << 6) | ((long) access & 0x3F));
		} else if (roleOid.equals(id_AT)) {
			discretionaryData = new byte[5];
			discretionaryData[0] = (byte) ((role.getValue() << 6) | (((long) access >> 32) & 0x3FL));
			for (int i = 1; i <= 4; i++)
				discretionaryData[i] = (byte) (((long) access >> (8 * (4 - i))) & 0xFFL);
		} else
			throw new IllegalArgumentException("unknown roleOid");

		objectIdentifier = new ObjectIdentifier(roleOid);
		this.discretionaryData = new OctetString(discretionaryData);
	}

	/**
	 * Masks off the role bits of the first byte, then shifts in each later byte big-endian, so the
	 * five bytes from id_AT give up to 38 bits. Requires discretionary data of at least one byte.
	 */
	public long getAccess() {
		long access = 0;
		byte[] discretionaryData = this.discretionaryData.getValue();

		access = discretionaryData[0] & 0x3f;

		for (int i = 1, l = discretionaryData.length; i < l; i++)
			access = access << 8 | ((long) discretionaryData[i] & 0xff);

		return access;
	}

	public String getObjectIdentifier() {
		return objectIdentifier.toString();
	}

	public void setObjectIdentifier(String oid) throws IOException {
		objectIdentifier = new ObjectIdentifier(oid);
	}

	public byte[] getDiscretionaryData() {
		return discretionaryData.getValue();
	}

	public void setDiscretionaryData(byte[] value) {
		discretionaryData = new OctetString(value);
	}

}
