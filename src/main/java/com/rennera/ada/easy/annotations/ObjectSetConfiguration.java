/*
 * Runtime field annotation carrying a single flag, virtual, which is false unless set explicitly.
 */
package com.rennera.ada.easy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectSetConfiguration
{
  boolean virtual() default false; 
}
