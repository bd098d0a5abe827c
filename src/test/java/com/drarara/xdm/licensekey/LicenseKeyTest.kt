/*
 * Tests the JSON license key: its serialized form, signing and verifying with a DSA pair, and the
 * expiry rule. Each test instance builds one fixed key and pair, and the top-level dsaKeyPair
 * helper is also used by the XML key tests.
 */
package com.drarara.xdm.licensekey

import com.drarara.xdm.licensekey.signature.TextSignatureVerifier
import com.drarara.xdm.licensekey.signature.TextSigner
import com.drarara.xdm.licensekey.signature.VerifyKeyProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.time.Instant
import java.time.LocalDate

/**
 * Makes a fresh 1024-bit DSA pair per call; the tests rely only on its two halves matching, not on
 * any particular key.
 */
fun dsaKeyPair(): KeyPair = KeyPairGenerator.getInstance("DSA").apply { initialize(1024) }.generateKeyPair()

class LicenseKeyTest {
    private val pair = dsaKeyPair()
    // partyId is not set here, and the first test expects it missing from the JSON.
    private val key = LicenseKey(id = "k1", partyName = "Company", metricQuota = 5, hasPulse = true,
            grantedOn = LocalDate.of(2026, 1, 16), expiryDate = LocalDate.of(2027, 1, 16),
            instanceReportTimestamp = Instant.parse("2026-12-17T10:15:30Z"))

    @Test
    fun `JSON has ISO dates, no null fields and no expiryInstant, and reads back dropping unknown properties`() {
        val json = key.toJson()
        assertTrue(json.contains("\"expiryDate\":\"2027-01-16\""), json)
        assertTrue(json.contains("\"instanceReportTimestamp\":\"2026-12-17T10:15:30Z\""), json)
        assertFalse(json.contains("partyId"), json)
        assertFalse(json.contains("expiryInstant"), json)
        // Prefixing an unknown property checks that reading skips it and still yields a key equal
        // to the original.
        assertEquals(key, LicenseKey.fromJson(json.replaceFirst("{", "{\"unknown\":1,")))
    }

    @Test
    fun `signature is valid only for the signed fields and a well-formed signature1`() {
        val signed = key.withSignature(TextSigner(pair.private.encoded))
        val verifier = TextSignatureVerifier(pair.public.encoded)
        assertTrue(signed.computeSignatureValidity(verifier))
        assertFalse(signed.copy(partyName = "Other").computeSignatureValidity(verifier))
        // A missing signature and one that is not Base64 must both give false rather than an
        // exception.
        assertFalse(signed.copy(signature1 = null).computeSignatureValidity(verifier))
        assertFalse(signed.copy(signature1 = "no base64!").computeSignatureValidity(verifier))
    }

    @Test
    fun `the bundled default key builds a verifier that refuses a key signed by another pair`() {
        val signed = key.withSignature(TextSigner(pair.private.encoded))
        // A verifier built from VerifyKeyProvider.keyBytes must reject a signature made with this
        // run's freshly generated pair.
        assertFalse(signed.computeSignatureValidity(TextSignatureVerifier(VerifyKeyProvider.keyBytes)))
    }

    @Test
    fun `expires at the start of the day after expiryDate in UTC`() {
        // Without an expiry date the key never expires, even at Instant.MAX.
        assertFalse(key.copy(expiryDate = null).isLicenseExpired(Instant.MAX))
        // The last millisecond of expiryDate in UTC still counts as valid, while the following
        // midnight UTC is already expired.
        assertFalse(key.isLicenseExpired(Instant.parse("2027-01-16T23:59:59.999Z")))
        assertTrue(key.isLicenseExpired(Instant.parse("2027-01-17T00:00:00Z")))
    }
}
