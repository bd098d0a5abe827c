package com.drarara.commons.licensekey;

/**
 * <p>
 * Exception thrown when the Key of a License Key File must stop the processing.
 */
public class InvalidLicenseKeyException extends RuntimeException
{

  private static final long serialVersionUID = -5832672335441468358L;

  public InvalidLicenseKeyException(String pMessage)
  {
    super(pMessage);
    // The empty stack trace means only the message shows when this is printed or logged.
    setStackTrace(new StackTraceElement[0]);
  }
}
