/*
 * Runtime exception thrown by LicenseKeyVerifier.assertValidWithOptions. It carries the checked
 * key, its validity status and, for option failures, the options the key lacks. The two factory
 * methods build the message from the status name or from the missing option list.
 */
package com.drarara.xdm.licensekey.legacy;

import com.drarara.xdm.licensekey.legacy.LicenseKeyVerifier.ValidityStatus;
import com.drarara.xdm.licensekey.legacy.jaxb.LegacyLicenseKey;

import java.util.Collection;

public class LicenseKeyException extends RuntimeException {
	private final LegacyLicenseKey mLicenseKey;
	private final ValidityStatus mStatus;
	private final Collection<String> mMissingOptions;
	
	public LegacyLicenseKey getLicenseKey() {
		return mLicenseKey;
	}

	public ValidityStatus getStatus() {
		return mStatus;
	}

	public Collection<String> getMissingOptions() {
		return mMissingOptions;
	}

	public LicenseKeyException(String message, LegacyLicenseKey lkey, ValidityStatus status, Collection<String> missingOptions) {
		super(message);
		mLicenseKey = lkey;
		mStatus = status;
		mMissingOptions = missingOptions;
	}

	
	/**
	 * Missing options stay null here, and the key argument is null when no key was loaded.
	 */
	public static LicenseKeyException invalidStatus(LegacyLicenseKey lkey, ValidityStatus validityStatus) {
		return new LicenseKeyException("Invalid License Key Status: " + validityStatus.name(), lkey, validityStatus, null);
	}

	public static LicenseKeyException missingRequiredOptions(LegacyLicenseKey lkey, Collection <String> missingOptions) {
		// The status is VALID because options are only checked after validity has passed; the
		// message uses the collection's toString, so one missing option X gives "Missing Required
		// Options: [X]".
		return new LicenseKeyException("Missing Required Options: " + missingOptions.toString(), lkey, ValidityStatus.VALID, missingOptions);
	}


}
