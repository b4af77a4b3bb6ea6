/*
 * Numbers the methods of a remote interface; EacV2Protocol reads it reflectively, so the
 * annotation must be retained at runtime.
 */
package com.c10n.scalibur.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodId {
	public int value();
}
