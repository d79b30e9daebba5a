/*
 * Runtime-visible field annotation that carries an optional column name and an optional default
 * value, both readable through reflection because retention is RUNTIME.
 */
package com.valtavel.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
    
    String column() default "";
    
    String defaultValue() default "";
    
}
