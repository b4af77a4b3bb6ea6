/*
 * Runtime-retained type annotation carrying one int; ParsedTag.check treats a value of -1 like no
 * annotation.
 */
package com.c10n.asn1.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InnerTag {
	int value();
}
