/*
 * Carries the failing license key, its validity status and any missing option names when a license
 * check fails. Two factories build it: invalidStatus, for a status other than VALID, leaves the
 * option list null; missingRequiredOptions is for a key that verified but lacks some options.
 */
package com.drarara.commons.licensekey;

import com.drarara.commons.licensekey.jaxb.LicenseKey;

import java.util.Collection;

/**
 * Exception raised when an invalid Key is used.
 * </p>
 */
public class LicenseKeyException extends RuntimeException 
{
  private final LicenseKey mLicenseKey;
  private final LicenseKeyVerifier.ValidityStatus mStatus;
  private final Collection<String> mMissingOptions;


  public LicenseKey getLicenseKey()
  {
    return mLicenseKey;
  }

  public LicenseKeyVerifier.ValidityStatus getStatus()
  {
    return mStatus;
  }

  public Collection<String> getMissingOptions()
  {
    return mMissingOptions;
  }

  public LicenseKeyException(String message, LicenseKey lkey, LicenseKeyVerifier.ValidityStatus status, Collection<String> missingOptions)
  {
    super(message);
    this.mLicenseKey = lkey;
    mStatus = status;
    mMissingOptions = missingOptions;

  }

  public static LicenseKeyException invalidStatus(LicenseKey lkey, LicenseKeyVerifier.ValidityStatus validityStatus)
  {
    return new LicenseKeyException("Invalid License Key Status: " + validityStatus.name(), lkey, validityStatus, null);
  }

  public static LicenseKeyException missingRequiredOptions(LicenseKey lkey, Collection<String> missingOptions)
  {
    // The status is VALID because only the options are at fault; for a list holding PULSE the
    // message reads Missing Required Options: [PULSE].
    return new LicenseKeyException("Missing Required Options: " + missingOptions.toString(), lkey, LicenseKeyVerifier.ValidityStatus.VALID, missingOptions);

  }

}
