/*
 * Signs a license key in place. The key's canonical text from LicenseKeyUtil.getSignedContent is
 * signed with a Signature that the provider returns for the chosen key identifier. The identifier
 * and the signature bytes are then stored on the key, where LicenseKeyVerifier later rebuilds the
 * same text and checks it against them.
 */
package com.drarara.xdm.licensekey.legacy;

import com.drarara.commons.util.lang.Assert;
import com.drarara.xdm.licensekey.legacy.jaxb.LegacyLicenseKey;

import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeySigner {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private final ISignSignatureProvider signatureProvider;

	public LicenseKeySigner(final ISignSignatureProvider pProvider) {
		signatureProvider = Assert.assertArgumentNotNull(pProvider);
	}

	public void signLicenseKey(final LegacyLicenseKey licenseKey,
			final String sigKeyID) {
		if (logger.isDebugEnabled())
			logger.debug("licenseKey Before Signing: {}",
					LicenseKeyUtil.toXMLString(licenseKey));
		byte[] signedContent = LicenseKeyUtil.getSignedContent(licenseKey);
		final byte[] sigValue = signContent(sigKeyID, signedContent);
		// The signature fields are set only after signing; they are not part of the signed text,
		// so storing them does not change what was signed.
		licenseKey.setSigKeyID(sigKeyID);
		licenseKey.setSigValue(sigValue);
		if (logger.isDebugEnabled())
			logger.debug("signedLicenseKey: {}",
					LicenseKeyUtil.toXMLString(licenseKey));

	}


	public byte[] signContent(final String sigKeyID, final byte[] signedContent) {
		if (logger.isDebugEnabled())
			logger.debug("signature with key {} signedContent : {}", sigKeyID,
					Arrays.toString(signedContent));

		// The provider must return a Signature already initialised for signing; null means the
		// identifier is unknown, and signing stops with an exception.
		final Signature sig = signatureProvider.getSignSignature(sigKeyID);
		if (sig == null) {
			throw new RuntimeException("Unknwown Signature Key ID " + sigKeyID);
		}
		byte[] sigValue;
		try {
			sig.update(signedContent);
			sigValue = sig.sign();
		} catch (SignatureException e) {
			// This Exception is never raised when private key has been
			// instanciated properly
			throw new RuntimeException(e);
		}
		if (logger.isDebugEnabled())
			logger.debug("sigValue: {}", sigValue);
		return sigValue;
	}

}
