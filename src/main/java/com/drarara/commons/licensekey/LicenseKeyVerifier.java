package com.drarara.commons.licensekey;

import com.drarara.commons.licensekey.jaxb.LicenseKey;
import com.drarara.commons.util.lang.Assert;
import com.drarara.commons.util.time.CurrentDateProvider;
import com.drarara.commons.util.time.SystemCurrentDateProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class allows to:
 * <ul>
 * <li>Read a LicenseKey from several types of source (XML File, XML String or a LicenseKey POJO)
 * <li>Test the validity of a license (Signature verification, hash comparison, expiration date)
 * <li>Get the number of days before expiration.
 * <li>Check that required options are present.  
 * </ul>
 * <p>
 * All control are done thanks to a time provider. It is possible to use a custom {@link CurrentDateProvider}.
 * The default value is an instance of {@link SystemCurrentDateProvider} that refer to current system date.
 * </p>
 * 
 * 
 */
public class LicenseKeyVerifier
{
  /**
   * <p>
   * Status of a {@link LicenseKeyVerifier}. 
   * </p>
   */
  public static enum ValidityStatus
  {
    /** The Key is valid. */
    VALID,
    /** The Key is not defined. */
    LICENSE_KEY_NOT_DEFINED,
    /** The Key file is invalid (XML format). */
    INVALID_LICENSE_KEY_FILE_FORMAT,
    /** The Key is not signed. There is no SigKeyID nor SigValue.*/
    NOT_SIGNED,
    /** The Key is not signed correctly. There is a signature but it is invalid.*/
    INVALID_SIGNATURE,
    /** The Key is signed but the hash verification failed.*/
    TAMPERED_CONTENT,
    /** The Key has expired. It should be renewed.*/
    EXPIRED;
  }

  /** Logger */
  private Logger logger = LoggerFactory.getLogger(getClass().getName());
  /** Source of the Key.*/
  private ILicenseKeySource mLicenseKeySource;
  /** Content of the License Key.*/
  private LicenseKey mLicenseKey;
  /** A provider for Current Date Information. */
  private final CurrentDateProvider currentDateProvider;
  private final IVerifySignatureProvider verifySignatureProvider;
  /** Current Validity Status. */
  private ValidityStatus mValidityStatus;

  /**
   * Key Source interface.
   * Each implementation should implement a way to load a Key. 
   */
  public static interface ILicenseKeySource
  {
    /**
     * Returns a LicenseKey
     * @return License Key, <code>null</code> if key is not available.
     */
    public LicenseKey getLicenseKey();
  }

  /**
   * License Key Source from a LicenseKey POJO. 
   */
  static class LicenseKeyHolder implements ILicenseKeySource
  {
    private LicenseKey mLicenseKey;

    public LicenseKeyHolder(LicenseKey pLicenseKey)
    {
      mLicenseKey = pLicenseKey;
    }

    @Override
    public LicenseKey getLicenseKey()
    {
      if (mLicenseKey == null)
      {
        return null;
      }
      // Returns a fresh copy on each call, so later changes to the caller's POJO don't reach the
      // verifier's cached key.
      return LicenseKeyUtil.copyLicenseKey(mLicenseKey);
    }

  }

  /**
   * License Key Source from a XML file.
   */
  static class FileLKeySource implements ILicenseKeySource
  {
    private File mLicenseKeyFile;

    public FileLKeySource(File pXMLLicenseKeyFile)
    {
      mLicenseKeyFile = pXMLLicenseKeyFile;
    }

    @Override
    public LicenseKey getLicenseKey()
    {
      FileInputStream fis;
      try
      {
        fis = new FileInputStream(mLicenseKeyFile);
      }
      catch (FileNotFoundException e)
      {
        // A file that cannot be opened is reported as LICENSE_KEY_NOT_DEFINED, not as a format
        // error.
        return null;
      }
      try
      {
        // Parse failures propagate as RuntimeException, which initValidity maps to
        // INVALID_LICENSE_KEY_FILE_FORMAT. The stream is closed either way.
        return LicenseKeyUtil.readLicenseKey(fis);
      }
      finally
      {
        try
        {
          fis.close();
        }
        catch (IOException e)
        {
          // Ignored.
        }
      }
    }
  }

  /**
   * License Key Source based from a XML content (SLightly more generic than a file).
   */
  static class StringReaderLKeySource implements ILicenseKeySource
  {
    private String mLicenseKeyAsString;

    public StringReaderLKeySource(String pXMLLicenseKeyString)
    {
      mLicenseKeyAsString = pXMLLicenseKeyString;
    }

    @Override
    public LicenseKey getLicenseKey()
    {
      if (mLicenseKeyAsString == null)
      {
        // A null string is reported as LICENSE_KEY_NOT_DEFINED.
        return null;
      }
      return LicenseKeyUtil.readLicenseKey(new StringReader(mLicenseKeyAsString));
    }

  }

  /**
   * Creates a Verifier that refers to the System Clock to control expiration dates.
   * @param verifySigProvider A provider to get signatures to verify the validity of the licence.
   */
  public LicenseKeyVerifier(IVerifySignatureProvider verifySigProvider)
  {
    this(SystemCurrentDateProvider.INSTANCE, verifySigProvider);
  }

  /**
   * Creates a Verifier.
   * The specified current date provider will be used to control expiration dates.
   * @param currentDateProvider
   * @param verifySigProvider A provider to get signatures to verify the validity of the licence.
   */
  public LicenseKeyVerifier(CurrentDateProvider currentDateProvider, IVerifySignatureProvider verifySigProvider)
  {
    Assert.assertArgumentNotNull(currentDateProvider);
    Assert.assertArgumentNotNull(verifySigProvider);
    this.currentDateProvider = currentDateProvider;
    verifySignatureProvider = verifySigProvider;
  }

  /**
   * Sets the source of the LicneseKey to verify is the content of a File.
   * 
   * 
   * @param pLicenseKeyFile
   */
  public void setLicenseKeyFromFile(File pLicenseKeyFile)
  {
    setLicenseKeySource(new FileLKeySource(pLicenseKeyFile));
  }

  /**
   * Sets the source of the LicneseKey to verify is the content of a String.
   * 
   * 
   * @param pLicenseKeyStringContent String containing the key content in XML.
   */
  public void setLicenseKeyFromString(String pLicenseKeyStringContent)
  {
    setLicenseKeySource(new StringReaderLKeySource(pLicenseKeyStringContent));
  }

  /**
   * Sets the source of the LicneseKey to verify is a POJO
   * 
   * 
   * @param pLicenseKey License Key POJO.
   */
  public void setLicenseKey(LicenseKey pLicenseKey)
  {
    setLicenseKeySource(new LicenseKeyHolder(pLicenseKey));
  }

  /**
   * Sets the source of the LicneseKey to verify.
   * 
   * 
   * @param pLicenseKeyHolder Source of the License Details.
   */
  public void setLicenseKeySource(ILicenseKeySource pLicenseKeyHolder)
  {
    // Reset Cache.
    mLicenseKey = null;
    // Clearing the status forces the next getValidityStatus to reload and re-verify from the new
    // source.
    mValidityStatus = null;
    // Set Source.
    mLicenseKeySource = pLicenseKeyHolder;
  }

  /**
   * Checks for valid License.
   * 
   * 
   * @return <code>true</code> if the validity status is {@link ValidityStatus#VALID}.
   */
  public boolean isValid()
  {
    if (getValidityStatus() == ValidityStatus.VALID)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the Validity status of the LicenseKey.
   * 
   * 
   * @return Validity Status.
   */
  public ValidityStatus getValidityStatus()
  {
    // The status is computed once per source and cached. Later calls only recheck whether a VALID
    // key has since expired.
    if (mValidityStatus == null)
    {
      mValidityStatus = initValidity();
      if (mValidityStatus != ValidityStatus.VALID && mValidityStatus != ValidityStatus.LICENSE_KEY_NOT_DEFINED)
      {
        logger.warn("License Key validaty status is " + mValidityStatus);
        if (mValidityStatus == ValidityStatus.INVALID_SIGNATURE || mValidityStatus == ValidityStatus.TAMPERED_CONTENT || mValidityStatus == ValidityStatus.NOT_SIGNED)
        {
          // These three statuses are only returned after a key was loaded, so lkey is non-null
          // here.
          LicenseKey lkey = getLicenseKey();
          logger.warn("SignedContent is:{}", LicenseKeyUtil.getSignedContent(lkey));
          logger.warn("SigKeyID is:{}", lkey.getSigKeyID());
          logger.warn("SigValue is:{}", lkey.getSigValue());
          logger.warn("License Key: {}",LicenseKeyUtil.toXMLString(lkey));
        }

      }
      else if (logger.isDebugEnabled())
      {
        logger.debug("License Key validaty status is " + mValidityStatus);
        // LICENSE_KEY_NOT_DEFINED leaves no key loaded, hence the null check.
        LicenseKey lkey = getLicenseKey();
        if (lkey != null) {
          logger.debug("SignedContent is:{}", LicenseKeyUtil.getSignedContent(lkey));
          logger.debug("SigKeyID is:{}", lkey.getSigKeyID());
          logger.debug("SigValue is:{}", lkey.getSigValue());
        }
      }
    }
    // The license is initially valid but it may has expired since the last validity check.
    // Re-evaluates its expiration status.
    if (mValidityStatus == ValidityStatus.VALID)
    {
      // Test whether the license Key has expired.
      if (mLicenseKey.getExpirationDate() != null)
      {
        // mLicenseKey is non-null whenever the status is VALID. Once EXPIRED, the cached status
        // stays EXPIRED until a new source is set, even if the current date moves back.
        if (LicenseKeyUtil.isExpired(mLicenseKey, currentDateProvider))
        {
          // License Key expired.
          mValidityStatus = ValidityStatus.EXPIRED;
        }
      }

    }
    return mValidityStatus;
  }

  private ValidityStatus initValidity()
  {
    // A source must be set before the first validity check.
    if (mLicenseKeySource == null)
    {
      throw new IllegalStateException("License Key Source should be set first");
    }
    // Reads source.
    try
    {
      // Any RuntimeException from the source, including wrapped JAXB and XML stream errors,
      // becomes a status rather than being thrown to the caller.
      mLicenseKey = mLicenseKeySource.getLicenseKey();
    }
    catch (RuntimeException ex)
    {
      logger.warn("LicenseKeySource raised an exception. Message was {}", ex.getMessage());
      return ValidityStatus.INVALID_LICENSE_KEY_FILE_FORMAT;
    }
    if (mLicenseKey == null)
    {
      return ValidityStatus.LICENSE_KEY_NOT_DEFINED;
    }
    // Test whether the license Key is signed. 
    if ((mLicenseKey.getSigKeyID() == null) || (mLicenseKey.getSigValue() == null))
    {
      return ValidityStatus.NOT_SIGNED;
    }

    // Signature Initialization
    Signature signature = verifySignatureProvider.getVerifySignature(mLicenseKey.getSigKeyID());
    
    // Unknown sigKeyID
    if (signature == null)
    {
      // The provider doesn't know this sigKeyID.
      return ValidityStatus.INVALID_SIGNATURE;
    }

    // Hash Computing
    try
    {
      // Feeds the same canonical content the signer used. The signature fields are not part of it.
      signature.update(LicenseKeyUtil.getSignedContent(mLicenseKey));
    }
    catch (SignatureException e1)
    {
      logger.debug("Unexpected exception on signature.update()", e1);
      // update only fails when the provider's Signature is not set up for verifying. That is a
      // configuration error, so it is thrown instead of being mapped to a status.
      throw new RuntimeException("Signature not configured properly please check the Verify Signature Provider!!!");
    }

    // Signature Verification
    try
    {
      if (signature.verify(mLicenseKey.getSigValue()))
      {
        return ValidityStatus.VALID;
      }
      else
      {
        // A false result covers both edited content and a signature made with another key for this
        // ID.
        return ValidityStatus.TAMPERED_CONTENT;
      }
    }
    catch (SignatureException e)
    {
      logger.debug("signature.verify() raised an exception.", e);
      // Malformed signature bytes raise SignatureException instead of returning false.
      return ValidityStatus.INVALID_SIGNATURE;
    }
  }

  /** 
   * Returns a copy of the loaded license key.
   * @return License Key copy, <code>null</code> if no license key is loaded.
   */
  public LicenseKey getLicenseKey()
  {
    if (mLicenseKey != null) {
      // Returns a copy, so callers cannot alter the cached key that the expiration recheck reads.
      return LicenseKeyUtil.copyLicenseKey(mLicenseKey);
    }
    return null;
  }

  /**
   * Returns the number of days before expiration.
   * @return Number of Days Before Expiration, <code>null</code> if the license key has no expiration date. 
   * 0 if the key is not valid.
   */
  public Integer getDaysBeforeExpiration()
  {
    // License Key should be valid.
    if (!isValid()) {
      // Any non-valid status, including EXPIRED, gives 0. A valid key has not reached its
      // expiration day, so for example one expiring tomorrow gives 1.
      return 0;
    }
    return LicenseKeyUtil.getDaysBeforeExpiration(mLicenseKey, currentDateProvider);
  }

  /**
   * Checks that this LicenseKeyVerifier is valid and contains the given options.
   */
  public void assertValidWithOptions(String... requiredOptions) throws LicenseKeyException
  {
    if (!isValid()) {
      // getValidityStatus returns the status just cached by isValid, with no reload.
      throw LicenseKeyException.invalidStatus(getLicenseKey(), getValidityStatus());
    }

    // The key is non-null here because VALID requires a loaded key.
    LicenseKey key = getLicenseKey();
    List<String> missingOptions = new ArrayList<>();
    for (String requiredOption : requiredOptions) {
      // Options match by exact, case-sensitive equals. An empty argument list always passes on a
      // valid key, and a duplicate required option is listed twice if missing.
      if (!key.getOptions().contains(requiredOption)) {
        missingOptions.add(requiredOption);
      }
    }
    if (!missingOptions.isEmpty()) {
      // Missing options are reported in the order they were requested.
      throw LicenseKeyException.missingRequiredOptions(key, missingOptions);
    }
  }


}
