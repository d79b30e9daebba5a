/*
 * Class-level runtime annotation that gives a table name; name has no default, so each annotated
 * type must state it.
 */
package com.valtavel.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    
    /**
     * 表名 
     */
    String name();
    
}
