/*
 * Supplies the signing Signature for a key identifier; LicenseKeySigner treats null as an unknown
 * key.
 */
package com.drarara.xdm.licensekey.legacy;

import java.security.Signature;

public interface ISignSignatureProvider {
	
	public Signature getSignSignature(String pKeyID);

}
