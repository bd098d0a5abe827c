package com.drarara.xdm.licensekey.signature

import com.google.common.io.BaseEncoding
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Signing mechanism for Strings.
 */
class TextSigner(privateKeyBytes: ByteArray) {
    private val privateKey: PrivateKey

    init {
        //convert Private Key from bytes
        val privateKeySpec = PKCS8EncodedKeySpec(privateKeyBytes)
        privateKey = KeyFactory.getInstance("DSA").generatePrivate(privateKeySpec)
    }

    private fun createSecuritySignature(): Signature {
        val signingSig = Signature.getInstance("SHA1withDSA")
        signingSig.initSign(privateKey)
        return signingSig
    }

    /**
     * Computes the signature for the String content.
     *
     * @param stringContent the content for which the signature is computed.
     */
    fun computeSignature(stringContent: String): String {
        val securitySignature = createSecuritySignature()
        securitySignature.update(stringContent.toByteArray(StandardCharsets.UTF_8))
        val signatureBytes = securitySignature.sign()
        return BaseEncoding.base64().encode(signatureBytes)
    }
}
