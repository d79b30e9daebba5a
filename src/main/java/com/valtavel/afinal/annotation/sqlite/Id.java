/*
 * Runtime-retained field marker for an entity identifier, with an optional column element that can
 * be read through reflection.
 */
package com.valtavel.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    
    String column() default "";
    
}
