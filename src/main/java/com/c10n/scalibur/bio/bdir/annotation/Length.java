/*
 * Runtime-retained annotation that holds one int and can sit on fields and types, so reflection
 * can read its value.
 */
package com.c10n.scalibur.bio.bdir.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Length {
	int value();
}
