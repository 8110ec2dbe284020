package com.rennera.ada.easy.exceptions;

/**
 * AdaFrameworkException, base of every error the ORM reports; getCause gives the inner
 * exception.
 */
public class AdaFrameworkException extends Exception
{
  public AdaFrameworkException(String pMessage)
  {
    super(pMessage);
  }

  public AdaFrameworkException(Exception pInnerException)
  {
    super(pInnerException);
  }

  public AdaFrameworkException(String pMessage, Exception pInnerException)
  {
    super(pMessage, pInnerException);
  }

  public void setInnerException(Exception pInnerException)
  {
    initCause(pInnerException);
  }
}
