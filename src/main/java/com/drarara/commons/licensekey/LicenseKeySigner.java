package com.drarara.commons.licensekey;

import com.drarara.commons.licensekey.jaxb.LicenseKey;
import com.drarara.commons.util.lang.Assert;

import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Encapsulate process to sign a LicenseKey POJO.
 * The required elements to sign the licence key are:
 * <ul>
 * <li> <code>sigKeyID</code>: String
 * <li> <code>sigValue</code>: byte[]
 * </ul>
 * 
 * <p> 
 * The signed content is computed by LicenseKeyUtil.getSignedContent from all LicenseKey fields except the signature ones. 
 * </p> 
 *
 */
public class LicenseKeySigner
{
  /** Logger */
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  
  private final ISignSignatureProvider signatureProvider;

  /**
   * Builds a new {@link LicenseKeySigner}.
   * @param pProvider
   */
  public LicenseKeySigner(ISignSignatureProvider pProvider)
  {
    signatureProvider = Assert.assertArgumentNotNull(pProvider);
  }


  
  /**
   * <p>
   * Computes the signature of the given <i>licenseKey</i> with the given <i>sigKeyID</i> 
   * and sets its <i>sigKeyID</i> and <i>sigValue</i> values.</p> 
   * @param licenseKey
   * @param sigKeyID
   */
  public void signLicenseKey(LicenseKey licenseKey, String sigKeyID)
  {
    if (logger.isDebugEnabled()) {
      logger.debug("licenseKey Before Signing: {}", LicenseKeyUtil.toXMLString(licenseKey));
    }
    // The signed content excludes sigKeyID and sigValue, so it is the same before and after they
    // are set, and the verifier rebuilds the same bytes.
    byte[] signedContent = LicenseKeyUtil.getSignedContent(licenseKey);
    byte[] sigValue = signContent(sigKeyID, signedContent);    
    // The signature fields are set only after signing succeeds, so a failure leaves the key
    // unchanged.
    licenseKey.setSigKeyID(sigKeyID);
    licenseKey.setSigValue(sigValue);
    if (logger.isDebugEnabled()) {
      logger.debug("signedLicenseKey: {}", LicenseKeyUtil.toXMLString(licenseKey));
    }
  }
    
  /**
   * <p>
   * Computes the signature of the given <i>signedContent</i> with the given <i>sigKeyID</i> 
   */
  public byte[] signContent(String sigKeyID, byte[] signedContent)
  {
    if (logger.isDebugEnabled()) {
      logger.debug("signing with key {} signedContent : {}", sigKeyID, Arrays.toString(signedContent));
    }
    Signature sig = signatureProvider.getSignSignature(sigKeyID);
    // Null means the provider has no signature for this key ID.
    if (sig == null) {
      throw new RuntimeException("Unknwown Signature Key ID "+sigKeyID);
    }
    
    byte[] sigValue;
    try {
      sig.update(signedContent);
      sigValue = sig.sign();
    } catch (SignatureException e) {
      // Raised by Signature when it is not initialized for signing or signing fails; it is
      // rethrown unchecked.
      throw new RuntimeException(e);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("sigValue: {}", sigValue);
    }
    return sigValue;
  }
  
}
