package com.rennera.ada.easy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation must be applied to any table entity. 
 * This will assure table will be generated in data store.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table
{
  /**
   * Table Name (String).
   * Empty by default.
   */
  String name() default "";
  
  /**
   * Defaults to true, so a table must set useIndexes to false to opt out.
   */
  boolean useIndexes() default true;
}
