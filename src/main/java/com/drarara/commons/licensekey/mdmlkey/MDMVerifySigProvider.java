/*
 * Supplies a signature verifier for one known key ID. It reads a DSA public key from a resource
 * stored next to this class and decodes it as an X.509 public-key encoding. It then returns a
 * SHA1withDSA Signature already set up for verifying, so callers only need update and verify. Any
 * other ID yields null.
 */
package com.drarara.commons.licensekey.mdmlkey;

import com.drarara.commons.licensekey.IVerifySignatureProvider;
import com.drarara.commons.util.io.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class MDMVerifySigProvider implements IVerifySignatureProvider
{
    /**
     * Only this exact, case-sensitive ID is matched by getVerifySignature.
     */
    public static final String KEYID = "semdefault";

    public MDMVerifySigProvider()
    {
        
    }

    @Override
    public Signature getVerifySignature(String pKeyID)
    {
        if (pKeyID.equals(MDMVerifySigProvider.KEYID))
        {
            // Get the default key
            try
            {
                // The relative name resolves within this class's package, so the key file must be
                // packaged beside the class.
                InputStream keyIStream = getClass().getResourceAsStream("semdefault.pukey");
                byte[] pubKeyBytes = IOUtil.toByteArray(keyIStream);
                keyIStream.close();
                KeyFactory keyFactory = KeyFactory.getInstance("DSA");
                // X509EncodedKeySpec expects DER-encoded SubjectPublicKeyInfo bytes, not PEM text.
                PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
                Signature signingSig = Signature.getInstance("SHA1withDSA");
                signingSig.initVerify(publicKey);
                return signingSig;
            }
            catch (IOException e)
            {
                // Checked failures are rethrown unchecked, so a bad key surfaces as a
                // RuntimeException rather than null.
                throw new RuntimeException(e);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new RuntimeException(e);
            }
            catch (InvalidKeySpecException e)
            {
                throw new RuntimeException(e);
            }
            catch (InvalidKeyException e)
            {
                throw new RuntimeException(e);
            }
            
        }
        else
        {
            // Null marks an unrecognized key ID, and callers must check for it.
            return null;
        }
    }
    
}
