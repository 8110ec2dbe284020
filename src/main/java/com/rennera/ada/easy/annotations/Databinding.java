package com.rennera.ada.easy.annotations;

import com.rennera.ada.easy.DataBinder;
import com.rennera.ada.easy.DataParser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allow establish databinding between 
 * table columns and view controls.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Databinding
{
  /**
   * Control Id (Integer)
   */
  int ViewId();
  
  /**
   * Both suffixes default to empty. ViewId has no default and must be given on every use. binder
   * and parser fall back to DataBinder and to DataParser, which returns values unchanged.
   */
  String 		getterSuffix() default "";
  String		setterSuffix() default "";
  
  /**
   * Class name for the specific object that should be used 
   * for control data binding parsing.
   * A binder will allow get the value from datasource with right type, that it will allow 
   * bind the value on view control
   */
  Class<?> 	binder() default DataBinder.class;
  
  /**
   * Class name for the specific object that should be used 
   * for data parsing on before save the value in the datasource and after get the values from datasource.
   */
  Class<?> 	parser() default DataParser.class;
}
