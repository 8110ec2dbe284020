/*
 * Identity parser: parseValue returns its input unchanged and ignores the direction argument.
 */
package com.rennera.ada.easy;

public class DataParser
{
  public Object parseValue(Object pOriginalValue, int pDirection)
  {
    return pOriginalValue;
  }  
}
