/*
 * Field annotation kept at runtime that names the validator class to use; the message, resource id
 * and accessor suffixes all have defaults.
 */
package com.rennera.ada.easy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomValidation
{
  Class<?>  validator();
 
  String    message() default "* Required Field.";
  int       messageResourceId() default 0;
  
  String 		getterSuffix() default "";
  String		setterSuffix() default "";
}
