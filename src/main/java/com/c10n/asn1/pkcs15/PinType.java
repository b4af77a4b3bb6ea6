/*
 * Enumerated PIN type that adds nothing to Enumerated beyond a distinct class.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.Enumerated;

public class PinType extends Enumerated {
}
