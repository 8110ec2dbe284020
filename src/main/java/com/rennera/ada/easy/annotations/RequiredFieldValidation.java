/*
 * Runtime field annotation that marks a field for RequiredValidator by default; no member has to
 * be given when applying it.
 */
package com.rennera.ada.easy.annotations;

import com.rennera.ada.easy.validators.RequiredValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiredFieldValidation
{
  Class<?>  validator() default RequiredValidator.class;
  
  /**
   * Unlike the other validation annotations, the default message here has no leading asterisk.
   */
  String message() default "Required Field";
  int 	 messageResourceId() default 0;
  
  String 		getterSuffix() default "";
  String		setterSuffix() default "";  

}
