package com.rennera.ada.easy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class allows creating objects
 * to store method references to validate the data entered by the user
 *
 */
final class Validation
{
  /**
   * Holds one field's validation. All members stay null until assigned, because the constructor
   * sets nothing.
   */
  public Field 	  EntityField;
  
  public Method	getterMethod;
  
  public Class<?>	Validator;
  public Object 	Annotation;
  
  public String		message;
  
  /**
   * Constructor by default
   */  
  Validation()
  {
    super();
  }
  
}
