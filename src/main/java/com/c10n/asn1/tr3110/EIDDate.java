package com.c10n.asn1.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.universal.NumericString;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An ASN.1 {@code EIDDate} as defined in BSI-TR-03110
 * is a {@code NumericString} which always contains an ISO Date of {@code yyyyMMdd} format.
 * 
 */
public class EIDDate extends NumericString {
    
    
    /**
     * Eight digits, year then month then day, read and written in the JVM default time zone.
     * SimpleDateFormat is not thread-safe, so every use synchronizes on it.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    
    public EIDDate() throws ASN1Exception {
        super();
    }
    
    public EIDDate(Date date) throws ASN1Exception, UnsupportedEncodingException {
        super();
        setDate(date);
    }
    
    /**
     * SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over instead
     * of failing.
     */
    public Date getDate() throws ASN1Exception, UnsupportedEncodingException, ParseException {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(getString());
        }
    }
    
    public void setDate(Date date) throws ASN1Exception, UnsupportedEncodingException {
        synchronized (DATE_FORMAT) {
            setString(DATE_FORMAT.format(date));
        }
    }
}
