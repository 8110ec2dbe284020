/*
 * Runtime field annotation giving an integer range for validation; minValue and maxValue are
 * required, while the validator defaults to RangeValidator and the message and suffixes have
 * defaults.
 */
package com.rennera.ada.easy.annotations;

import com.rennera.ada.easy.validators.RangeValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RangeValidation
{
  int minValue();
  int maxValue();
  
  Class<?>  validator() default RangeValidator.class;

  String    message() default "* Required Field.";
  int       messageResourceId() default 0;
  
  String 		getterSuffix() default "";
  String		setterSuffix() default "";	
}
