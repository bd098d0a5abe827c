/*
 * Supplies the verifying Signature for a key identifier; LicenseKeyVerifier treats null as an
 * invalid signature.
 */
package com.drarara.xdm.licensekey.legacy;

import java.security.Signature;

public interface IVerifySignatureProvider {
	
	public Signature getVerifySignature(String pKeyID);

}
