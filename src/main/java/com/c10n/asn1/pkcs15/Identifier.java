package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.OctetString;

/**
 * Extending OctetString instead of plain ASN1Object enforces the type to consist 
 * of zero or more bytes 
 */
public class Identifier extends OctetString {

}
