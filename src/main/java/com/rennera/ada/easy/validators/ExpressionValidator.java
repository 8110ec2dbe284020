/*
 * Validate reads the expression from the passed annotation and tests the value's text form against
 * all of it.
 */
package com.rennera.ada.easy.validators;

import com.rennera.ada.easy.Entity;
import com.rennera.ada.easy.annotations.RegularExpressionValidation;

import java.lang.reflect.Field;

/**
 * Default validator of RegularExpressionValidation: the whole value matches the expression.
 */
public class ExpressionValidator extends Validator
{
  @Override
  public Boolean Validate(Entity pEntity, Field pField, Object pAnnotation, Object pValue)
  {
    String expression = ((RegularExpressionValidation) pAnnotation).expression();
    // A null value fails; other values are tested through toString, so Integer 42 matches
    // "[0-9]+".
    return pValue != null && pValue.toString().matches(expression);
  }
}
