package com.rennera.ada.easy.validators;

import com.rennera.ada.easy.Entity;

import java.lang.reflect.Field;

/**
 * Default validator of RequiredFieldValidation: the value is set and not empty text.
 */
public class RequiredValidator extends Validator
{
  @Override
  public Boolean Validate(Entity pEntity, Field pField, Object pAnnotation, Object pValue)
  {
    return pValue != null && pValue.toString().length() > 0;
  }
}
