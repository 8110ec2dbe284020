/*
 * Runtime field annotation that groups several TableIndex entries in one array, so one field can
 * carry more than one index.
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
public @interface TableIndexes
{
  TableIndex[] value();
}
