package com.c10n.scalibur.bio.bdir.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation must be used on Elements of Constructed Objects, denoting a field as 'Optional'. Marked objects must extend our Constructed class in order to be identified correctly.
 * Example:
 * In class {@code A} extending {@code Constructed}, add the following field<br/>
 * <pre>
 * {@code\@Optional B b = null;}
 * </pre>
 * Where {@code B} extends {@code Constructed}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Optional {

}
