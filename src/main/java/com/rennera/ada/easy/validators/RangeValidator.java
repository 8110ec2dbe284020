package com.rennera.ada.easy.validators;

import com.rennera.ada.easy.Entity;
import com.rennera.ada.easy.annotations.RangeValidation;

import java.lang.reflect.Field;

/**
 * Default validator of RangeValidation: the value is a number within minValue..maxValue, both
 * included.
 */
public class RangeValidator extends Validator
{
  @Override
  public Boolean Validate(Entity pEntity, Field pField, Object pAnnotation, Object pValue)
  {
    RangeValidation range = (RangeValidation) pAnnotation;
    if (!(pValue instanceof Number))
    {
      return false;
    }
    double value = ((Number) pValue).doubleValue();
    return value >= range.minValue() && value <= range.maxValue();
  }
}
