/*
 * Contract behind Commands.selectAbsolut: getMask supplies the SELECT P2 bits, and parse then
 * fills the object from the response data.
 */
package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;

import java.io.IOException;

        public interface FCIType {
        int getMask();
        void parse(byte[] data) throws IOException, ASN1Exception ;
}
