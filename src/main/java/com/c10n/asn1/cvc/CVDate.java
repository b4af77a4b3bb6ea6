/*
 * Octet string whose value is a date stored as six single-digit bytes, two each for year, month
 * and day, in UTC. Encoding reads the fields from a UTC calendar. Decoding checks the length, the
 * digits and the ranges, then builds a UTC midnight through a non-lenient calendar.
 */
package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.universal.OctetString;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CVDate extends OctetString {

	private static final long serialVersionUID = 5534330059763348330L;

	public CVDate() throws ASN1Exception {}

	public CVDate(Date date) throws ASN1Exception {
		setDate(date);
	}

	public Date getDate() throws ASN1Exception {
		return decodeDateValue(value);
	}

	public void setDate(Date date) throws ASN1Exception {
		value = encodeDateValue(date);
	}

	/**
	 * Converting in UTC means a Date near midnight in the local zone may encode as the
	 * neighbouring day.
	 */
	public static byte[] encodeDateValue(Date date) throws ASN1Exception {
		// cvcertificate date value's are encoded in UTC
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		calendar.setTime(date);

		return encodeDateValue(calendar);
	}

	/**
	 * Years outside 2000 to 2099 are rejected because only two digits are stored. Year 2031
	 * becomes bytes 3 and 1, month 11 becomes 1 and 1, and day 5 becomes 0 and 5.
	 */
	public static byte[] encodeDateValue(Calendar calendar) throws ASN1Exception {
		int year = calendar.get(Calendar.YEAR);
		if (year < 2000 || year > 2099)
			throw new ASN1Exception("Illegal cv certificate date (" + calendar
					+ "). Year has to be between 2000 and 2099.");

		int month = calendar.get(Calendar.MONTH) + 1; // Calendar class
														// months starts with
														// 0
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		byte[] dateValue = new byte[6];

		dateValue[0] = (byte) ((year - 2000) / 10);
		dateValue[1] = (byte) ((year - 2000) % 10);

		dateValue[2] = (byte) ((month) / 10);
		dateValue[3] = (byte) ((month) % 10);

		dateValue[4] = (byte) ((day) / 10);
		dateValue[5] = (byte) ((day) % 10);

		return dateValue;
	}

	/**
	 * Each check throws ASN1Exception naming the failing digit or field. Day is only limited to 1
	 * to 31 here, leaving month length to the calendar.
	 */
	public static Date decodeDateValue(byte[] dateValue) throws ASN1Exception {
		if (dateValue.length != 6)
			throw new ASN1Exception("Wrong encoded date size ("
					+ dateValue.length + "). Encoded date must be 6 bytes long.");

		if (dateValue[0] >= 10)
			throw new ASN1Exception(
					"Wrong encoded date format. Digit #1 ("
							+ dateValue[0] + ") is out of bound.");

		if (dateValue[1] >= 10)
			throw new ASN1Exception(
					"Wrong encoded date format. Digit #2 ("
							+ dateValue[1] + ") is out of bound.");

		int year = 2000 + dateValue[0] * 10 + dateValue[1];

		if (dateValue[2] >= 10)
			throw new ASN1Exception(
					"Wrong encoded date format. Digit #3 ("
							+ dateValue[2] + ") is out of bound.");

		if (dateValue[3] >= 10)
			throw new ASN1Exception(
					"Wrong encoded date format. Digit #4 ("
							+ dateValue[3] + ") is out of bound.");

		int month = dateValue[2] * 10 + dateValue[3];

		if (month > 12 || month < 1)
			throw new ASN1Exception("Wrong encoded date format. Month ("
					+ month + ") is out of bound.");

		if (dateValue[4] >= 10)
			throw new ASN1Exception(
					"Wrong encoded date format. Digit #5 ("
							+ dateValue[4] + ") is out of bound.");

		if (dateValue[5] >= 10)
			throw new ASN1Exception(
					"Wrong encoded date format. Digit #6 ("
							+ dateValue[5] + ") is out of bound.");

		int day = dateValue[4] * 10 + dateValue[5];

		if (day > 31 || day < 1)
			throw new ASN1Exception("Wrong encoded date format. Day of Month ("
					+ day + ") is out of bound.");

		// cvcertificate date value's are decoded in UTC, at midnight
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Clearing zeroes the time fields taken from the current moment, so the result is exactly
		// midnight.
		calendar.clear();
		// With leniency off, an impossible day such as 31 in a 30-day month makes getTime throw
		// IllegalArgumentException instead of rolling into the next month.
		calendar.setLenient(false);

		calendar.set(year, month - 1, day);

		return calendar.getTime();
	}
	
	@Override
	public String toString() {
		// Returns null when the stored bytes do not decode.
		try {
			return getDate().toString();
		} catch (ASN1Exception e) {
			return null;
		}
	}
}
