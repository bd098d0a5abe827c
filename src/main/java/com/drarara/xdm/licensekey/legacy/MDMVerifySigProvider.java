/*
 * Verification provider for the single key identifier "semdefault". It builds a DSA public key
 * from X.509-encoded bytes supplied by VerifyKeyProvider and returns a new SHA1withDSA Signature
 * initialised for verifying. Any other identifier yields null, which LicenseKeyVerifier reports as
 * INVALID_SIGNATURE.
 */
package com.drarara.xdm.licensekey.legacy;

import com.drarara.xdm.licensekey.signature.VerifyKeyProvider;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class MDMVerifySigProvider implements IVerifySignatureProvider {

	public static final String KEYID = "semdefault";

	@Override
	public Signature getVerifySignature(final String pKeyID) {
		if (pKeyID.equals(KEYID)) {
			// A new Signature is built on each call, so every verification starts from a fresh
			// object; setup failures are rethrown unchecked, and the verifier does not turn them
			// into a status.
			try {
				final byte[] pubKeyBytes = VerifyKeyProvider.INSTANCE
						.getKeyBytes();
				KeyFactory keyFactory = KeyFactory.getInstance("DSA");
				PublicKey publicKey = keyFactory
						.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
				Signature signingSig = Signature.getInstance("SHA1withDSA");

				signingSig.initVerify(publicKey);
				return signingSig;
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch (InvalidKeySpecException e) {
				throw new RuntimeException(e);
			} catch (InvalidKeyException e) {
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}
	}

}
