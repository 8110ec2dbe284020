package com.rennera.ada.easy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public entity field as a table column. datatype: 1 boolean, 2 int, 6 String.
 * required describes the field only: the column is not made NOT NULL, because some stored
 * events carry a null license key.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableField
{
  String name();
  int datatype();
  boolean required() default false;
}
