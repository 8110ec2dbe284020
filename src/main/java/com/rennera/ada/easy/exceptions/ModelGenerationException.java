/*
 * Exception for data-model generation failures; its message combines the table name, script and
 * message text, and the underlying exception is attached through setInnerException.
 */
package com.rennera.ada.easy.exceptions;

/**
 * ModelGenerationException
 *
 */
public class ModelGenerationException extends AdaFrameworkException
{
  public ModelGenerationException(String pTableName, String pTableScript, String pMessage, Exception pInnerException)
  {
    super(String.format("Error during data model generation. Table: %s, Script: %s, Message: %s", pTableName, pTableScript, pMessage));
    
    this.setInnerException(pInnerException);
  }
  
}
