/*
 * Runtime-visible field marker for a one-to-many relation; manyColumn has no default, so every use
 * must supply it.
 */
package com.valtavel.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {
    
    String manyColumn();
    
}
