/*
 * Enveloped data held as a generic constructed value without typed members.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.GenericConstructed;

public class EnvelopedData extends GenericConstructed {
}
