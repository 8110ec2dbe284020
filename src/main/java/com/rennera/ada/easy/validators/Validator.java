/*
 * Base class for validators; the default Validate returns null rather than true or false.
 */
package com.rennera.ada.easy.validators;

import com.rennera.ada.easy.Entity;

import java.lang.reflect.Field;

/**
 * Validator
 *
 */
public abstract class Validator
{
  public Boolean Validate(Entity pEntity, Field pField, Object pAnnotation, Object pValue)
  {
    return null;
  }

}
