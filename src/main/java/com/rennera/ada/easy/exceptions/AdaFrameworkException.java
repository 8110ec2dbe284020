package com.rennera.ada.easy.exceptions;

/**
 * AdaFrameworkException, base of every error the ORM reports; getCause gives the inner
 * exception.
 */
public class AdaFrameworkException extends Exception
{
  private Exception innerException;

  public AdaFrameworkException(String pMessage)
  {
    super(pMessage);
  }

  public AdaFrameworkException(Exception pInnerException)
  {
    super(pInnerException);
    this.innerException = pInnerException;
  }

  public AdaFrameworkException(String pMessage, Exception pInnerException)
  {
    super(pMessage, pInnerException);
    this.innerException = pInnerException;
  }

  public void setInnerException(Exception pInnerException)
  {
    this.innerException = pInnerException;
  }

  @Override
  public synchronized Throwable getCause()
  {
    return this.innerException;
  }
}
