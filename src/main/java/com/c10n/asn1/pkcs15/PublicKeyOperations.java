/*
 * Operations subtype for public keys that adds no fields or behaviour.
 */
package com.c10n.asn1.pkcs15;

public class PublicKeyOperations extends Operations {
}
