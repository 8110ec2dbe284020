package com.rennera.ada.easy.exceptions;

/**
 * PopulateObjectSetException
 *
 */
public class PopulateObjectSetException extends AdaFrameworkException
{
  /**
   * @param pMessage Message to display.
   */
  public PopulateObjectSetException(String pMessage)
  {
    super(pMessage);
  }

  /**
   * @param pInnerException Internal Exception
   */
  public PopulateObjectSetException(Exception pInnerException)
  {
    // All three overloads pass the message, the cause or both straight to the base exception and
    // add nothing.
    super(pInnerException);
  }

  /**
   * @param pMessage Message to display.
   * @param pInnerException Internal Exception
   */
  public PopulateObjectSetException(String pMessage, Exception pInnerException)
  {
    super(pMessage, pInnerException);
  }

}
