package com.drarara.xdm.licensekey.legacy;

/**
 * License Key file format and content exceptions
 */
public class InvalidLicenseKeyException extends RuntimeException {

	private static final long serialVersionUID = -5832672335441468358L;

	public InvalidLicenseKeyException(String pMessage) {

		super(pMessage);
        setStackTrace(new StackTraceElement[0]);

	}

}
