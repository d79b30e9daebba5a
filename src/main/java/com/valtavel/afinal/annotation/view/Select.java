/*
 * Runtime field annotation holding a selected value, which every use must give, and an optional
 * noSelected value.
 */
package com.valtavel.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Select {
    
    String selected();  // 选中
    
    String noSelected() default "";  // 不选中
}
