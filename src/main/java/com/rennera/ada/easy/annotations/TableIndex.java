/*
 * Runtime field annotation declaring an index by name, with an integer direction defaulting to
 * zero; the name must be given.
 */
package com.rennera.ada.easy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field Annotation
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableIndex
{
  String name();
  
  int direction() default 0;
}
