package com.drarara.commons.licensekey;

import java.security.Signature;

/**
 * Supplies a Signature ready for update and sign; a null return makes LicenseKeySigner throw for
 * an unknown key ID.
 */
public interface ISignSignatureProvider
{
	/**
	 * Returns an initialized signature for the given sign key.
	 * @param sigKeyID The ID of the signature key to use to sign the license key.
	 */
	Signature getSignSignature(String sigKeyID);
}
