package com.drarara.xdm.licensekey.signature

import com.google.common.io.BaseEncoding
import org.slf4j.LoggerFactory
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec

/**
 * Signature verification mechanism for data signed with the [TextSigner].
 */
class TextSignatureVerifier(publicKeyBytes: ByteArray) {
    private val logger = LoggerFactory.getLogger(this.javaClass)
    private val publicKey: PublicKey

    init {
        //convert Public Key from bytes
        val publicKeySpec = X509EncodedKeySpec(publicKeyBytes)
        publicKey = KeyFactory.getInstance("DSA").generatePublic(publicKeySpec)
    }

    /**
     * Verifies that the signature computed on the content matches the
     * signature to test.
     *
     * @param content the content from which the signature is computed.
     * @param signature the signature to be verified.
     * @throw [RuntimeException] if an unexpected security error occurs
     */
    fun verifySignature(content: String, signature: String): Boolean {
        val securitySignature = createSecuritySignature()
        try {
            securitySignature.update(content.toByteArray(StandardCharsets.UTF_8))
        } catch (e: SignatureException) {
            logger.debug("Unexpected exception on signature.update()", e)
            throw RuntimeException(e)
        }

        val signatureBytes = try {
            BaseEncoding.base64().decode(signature)
        } catch (e: IllegalArgumentException) {
            logger.debug("Invalid signature {}: base64().decode() raised an exception.", signature, e)
            return false
        }

        try {
            if (securitySignature.verify(signatureBytes)) {
                logger.trace("Signature {} for content {}", signature, content)
                return true;
            } else {
                logger.debug("Signature {} is not valid for content {}", signature, content)
                return false;
            }
        } catch (e: SignatureException) {
            logger.debug("Invalid signature {}: securitySignature.verify() raised an exception.", signature, e)
            return false
        }
    }

    private fun createSecuritySignature(): Signature {
        val signingSig = Signature.getInstance("SHA1withDSA")
        signingSig.initVerify(publicKey);
        return signingSig
    }
}
