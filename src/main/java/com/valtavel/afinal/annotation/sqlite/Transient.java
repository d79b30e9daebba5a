/*
 * Runtime marker on fields with no elements, which reflective code can detect with
 * isAnnotationPresent.
 */
package com.valtavel.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {
    
}
