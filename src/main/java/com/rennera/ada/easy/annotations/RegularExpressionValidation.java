/*
 * Runtime field annotation that requires a regular expression string and defaults its validator to
 * ExpressionValidator; the message, resource id and accessor suffixes are optional.
 */
package com.rennera.ada.easy.annotations;

import com.rennera.ada.easy.validators.ExpressionValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RegularExpressionValidation
{
  String expression();

  Class<?>  validator() default ExpressionValidator.class;
  
  String    message() default "* Required Field.";
  int       messageResourceId() default 0;

  String 		getterSuffix() default "";
  String		setterSuffix() default "";  
}
