/*
 * Holds an ASN.1 identifier as class, constructed flag and number, plus the packed integer code of
 * its identifier octets. tagCode packs the parts and setTagCode unpacks a code. Each part setter
 * repacks after its change, keeping the code in step with the parts. Equality and hashing use the
 * code alone.
 */
package com.c10n.asn1;

import com.c10n.asn1.annotation.InnerTag;
import com.c10n.asn1.annotation.Tag;

import java.io.Serializable;

public class ParsedTag implements Serializable {

	private static final long serialVersionUID = -2364083444905426239L;

	private int tagCl;

	private boolean constructed;

	private int tagNo;

	/**
	 * Packed identifier code, first octet in the highest used byte; equals(Object) and hashCode
	 * read only this value.
	 */
	private int tag;

	public ParsedTag(int tagClass, boolean constructed, int tagNumber) {
		this(tagClass, constructed, tagNumber, ParsedTag.tagCode(tagClass,
				constructed, tagNumber));
	}

	/**
	 * Stores the given code unchecked, so the caller must pass one that matches the three parts.
	 */
	public ParsedTag(int tagCl, boolean constructed, int tagNo, int tag) {
		this.tagCl = tagCl;
		this.constructed = constructed;
		this.tagNo = tagNo;
		this.tag = tag;
	}

	public ParsedTag(int code) {
		setTagCode(code);
	}

	@Override
	public int hashCode() {
		return tag;
	}

	public boolean equals(int code) {
		return tag == code;
	}

	/**
	 * Ignores the constructed bit, so the primitive and constructed forms of one tag match here.
	 */
	public boolean equalsClAndNo(ParsedTag tag) {
		if (tag == null)
			return false;

		return this.tagCl == tag.tagCl && this.tagNo == tag.tagNo;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ParsedTag other = (ParsedTag) obj;

		if (this.tag != other.tag)
			return false;

		return true;
	}

	/**
	 * Numbers of 31 and above go in 7-bit groups, with 0x80 on every group but the lowest, under a
	 * leading byte ending in 0x1F. For example class 1, primitive, number 0x37 gives 0x5F00 | 0x37
	 * = 0x5F37.
	 */
	public static int tagCode(int tagClass, boolean constructed, int tagNumber) {

		int tagCode = 0;
		int byteCount = 0;

		if (31 <= tagNumber) {
			tagCode |= tagNumber & 0x7F;
			int carry = tagNumber >>> 7;
			while (carry != 0) {
				byteCount++;
				tagCode |= (carry & 0x7F | 0x80) << 8 * byteCount;
				carry = carry >>> 7;
			}
			tagCode |= (tagClass << 6 | (constructed ? 0x20 : 0x00) | 0x1F) << 8 * (byteCount + 1);
		} else {
			int lowByte = tagClass << 6;

			if (constructed)
				lowByte = lowByte | 0x20;

			lowByte |= tagNumber;
			tagCode = lowByte << 8 * byteCount;
		}

		return tagCode;
	}

	public void setTagClass(int cl) {
		this.tagCl = cl;
		tag = tagCode(cl, constructed, tagNo);
	}

	public int getTagClass() {
		return tagCl;
	}

	public void setConstructed(boolean constructed) {
		this.constructed = constructed;
		tag = tagCode(tagCl, constructed, tagNo);
	}

	public boolean isConstructed() {
		return constructed;
	}

	public void setTagNumber(int tagNo) {
		this.tagNo = tagNo;
		tag = tagCode(tagCl, constructed, tagNo);
	}

	public int getTagNumber() {
		return tagNo;
	}

	/**
	 * Takes 7 bits from each trailing byte until one byte is left, and that byte gives class and
	 * flag; 0x7F49 yields number 0x49, class 1, constructed.
	 */
	public void setTagCode(int tag) {
		this.tag = tag;

		if (tag > 0xFF) {
			tagNo = 0x00;

			for (int i = 0; tag > 0xFF; i++) {
				tagNo |= (tag & 0x7F) << 7 * i;
				tag = tag >>> 8;
			}
		} else {
			tagNo = tag & 0x1F;
		}

		tagCl = tag >>> 6;

		constructed = (tag & 0x20) != 0;
	}

	public int getTagCode() {
		return tag;
	}

	public boolean check(int tag, InnerTag innerTag) {
		// is tag the same
		if (equals(tag))
			return true;

		// without an inner tag only an exact match is accepted
		if (innerTag == null || innerTag.value() == -1)
			return false;

		// accept the constructed form of the tag
		ParsedTag innerParsedTag = new ParsedTag(tag);
		innerParsedTag.setConstructed(true);
		return equals(innerParsedTag);
	}
	
	public boolean check(Tag tag, InnerTag innerTag) {
		return check(tag.value(), innerTag);
	}
}
