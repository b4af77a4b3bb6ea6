/*
 * Runtime-retained annotation for fields and types carrying one int tag code, which
 * ParsedTag.check(Tag, InnerTag) reads through value().
 */
package com.c10n.asn1.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD, ElementType.TYPE })
public @interface Tag {
	int value();
}
