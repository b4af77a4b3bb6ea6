/*
 * Creates BER parsers that pass this same factory on, so child parsers and the objects they build
 * keep using it.
 */
package com.c10n.asn1.parser;

import com.c10n.asn1.ASN1Exception;

import java.io.InputStream;

public class BERParserFactory extends ParserFactory {

  @Override
  public Parser newParser(InputStream stream, boolean indefinite) throws ASN1Exception {
    return new BERParser(stream, indefinite, this);
  }


}
