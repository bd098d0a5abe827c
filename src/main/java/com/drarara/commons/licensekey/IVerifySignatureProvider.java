package com.drarara.commons.licensekey;

import java.security.Signature;

/**
 * Supplies a Signature ready for update and verify; a null return makes LicenseKeyVerifier report
 * INVALID_SIGNATURE.
 */
public interface IVerifySignatureProvider
{
	/**
	 * Returns an initialized signature for the given verify key.
	 * @param sigKeyID The ID of the verify key to use to verify the license key signature.
	 */
	Signature getVerifySignature(String sigKeyID);
}
