/*
 * Tests the XML license key path: a test DSA pair signs keys through LicenseKeySigner, and one
 * LicenseKeyVerifier, wired to that pair under KEY_ID and to a settable clock, checks keys from a
 * file, a string, a key object or a key source. Each test sets a key on that verifier and then
 * reads validityStatus, daysBeforeExpiration or assertValidWithOptions, which answer for the key
 * last set. JUnit makes a new instance per test, so pair, clock and verifier are not carried
 * between tests.
 */
package com.drarara.xdm.licensekey.legacy

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.xdm.licensekey.dsaKeyPair
import com.drarara.xdm.licensekey.legacy.LicenseKeyVerifier.ValidityStatus
import com.drarara.xdm.licensekey.legacy.jaxb.Attribute
import com.drarara.xdm.licensekey.legacy.jaxb.LegacyLicenseKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.FileOutputStream
import java.security.Signature
import java.util.GregorianCalendar

private const val KEY_ID = "test"

class LegacyLicenseKeyTest {
    private val pair = dsaKeyPair()
    /**
     * now is a var that the date provider below reads on each call, so a test can move the clock
     * after a key is set; GregorianCalendar months start at 0, and this noon lies six days before
     * the test key's expiration day.
     */
    private var now = GregorianCalendar(2027, 0, 10, 12, 0).time
    /**
     * The verify provider returns a Signature for KEY_ID and null for any other id, and a key
     * whose sigKeyID is changed is expected to come out as INVALID_SIGNATURE.
     */
    private val verifier = LicenseKeyVerifier(CurrentDateProvider { now }) { id ->
        if (id == KEY_ID) Signature.getInstance("SHA1withDSA").apply { initVerify(pair.public) } else null
    }

    @TempDir
    lateinit var dir: File

    /**
     * Builds a signer whose provider knows only keyId, so signing under a different id meets the
     * null branch that the refusal test expects to throw.
     */
    private fun signer(keyId: String) = LicenseKeySigner { id ->
        if (id == keyId) Signature.getInstance("SHA1withDSA").apply { initSign(pair.private) } else null
    }

    /**
     * Signs in place and returns the same key, so it can be nested inside status().
     */
    private fun sign(key: LegacyLicenseKey, keyId: String = KEY_ID) = key.apply { signer(keyId).signLicenseKey(this, keyId) }

    /**
     * Each call builds a new key with the same content, so tampering with one leaves the others
     * alone; the first test expects the written XML to show only the day of the 15:30 expiration
     * time given here.
     */
    private fun unsignedKey() = LegacyLicenseKey().apply {
        companyName = "Company"
        licenseNumber = "LN-1"
        options += listOf("PULSE", "REPORTS")
        attributes += Attribute().apply { name = "seats"; value = "10" }
        LicenseKeyUtil.setExpirationDate(this, GregorianCalendar(2027, 0, 16, 15, 30))
    }

    /**
     * Sets the key on the shared verifier and reads its status; the key stays set, so later calls
     * on verifier still refer to it.
     */
    private fun status(key: LegacyLicenseKey): ValidityStatus {
        verifier.setLicenseKey(key)
        return verifier.validityStatus
    }

    @Test
    fun `a signed key written to a semkey file verifies from the file`() {
        val key = sign(unsignedKey())
        assertTrue(LicenseKeyUtil.toXMLString(key).contains("<expirationDate>2027-01-16</expirationDate>"))
        val file = File(dir, "license." + LicenseKeyUtil.KEY_FILE_EXTENSION)
        FileOutputStream(file).use { LicenseKeyUtil.writeLicenseKey(key, it) }
        verifier.setLicenseKeyFromFile(file)
        assertEquals(ValidityStatus.VALID, verifier.validityStatus)
        // From the clock's noon, six days before the expiration day, the count is expected to be
        // 6.
        assertEquals(6, verifier.daysBeforeExpiration)
    }

    @Test
    fun `a signed key verifies from a string, a key object and a key source`() {
        val key = sign(unsignedKey())
        verifier.setLicenseKeyFromString(LicenseKeyUtil.toXMLString(key))
        assertEquals(ValidityStatus.VALID, verifier.validityStatus)
        assertEquals(ValidityStatus.VALID, status(key))
        // The key source is a lambda that the verifier calls to obtain the key.
        verifier.setLicenseKeySource { LicenseKeyUtil.copyLicenseKey(key) }
        assertEquals(ValidityStatus.VALID, verifier.validityStatus)
    }

    @Test
    fun `the signer refuses an unknown key id and leaves the key unchanged`() {
        val key = unsignedKey()
        // Signing under an unknown id must throw before sigKeyID or sigValue is set, so both are
        // still null afterwards.
        val e = assertThrows(RuntimeException::class.java) { signer(KEY_ID).signLicenseKey(key, "other") }
        assertEquals("Unknwown Signature Key ID other", e.message)
        assertNull(key.sigKeyID)
        assertNull(key.sigValue)
    }

    @Test
    fun `missing, unreadable, unsigned, wrongly signed and tampered keys get their status`() {
        // A file that does not exist counts as no key, like a null string, while text that is not
        // key XML gets the format status.
        verifier.setLicenseKeyFromFile(File(dir, "missing.semkey"))
        assertEquals(ValidityStatus.LICENSE_KEY_NOT_DEFINED, verifier.validityStatus)
        verifier.setLicenseKeyFromString(null)
        assertEquals(ValidityStatus.LICENSE_KEY_NOT_DEFINED, verifier.validityStatus)
        verifier.setLicenseKeyFromString("no key")
        assertEquals(ValidityStatus.INVALID_LICENSE_KEY_FILE_FORMAT, verifier.validityStatus)
        assertEquals(ValidityStatus.NOT_SIGNED, status(unsignedKey()))
        // A changed sigKeyID or corrupted sigValue gives INVALID_SIGNATURE, while edited content
        // under an intact signature gives TAMPERED_CONTENT, so the two statuses tell a broken
        // signature from changed data.
        assertEquals(ValidityStatus.INVALID_SIGNATURE, status(sign(unsignedKey()).apply { sigKeyID = "other" }))
        assertEquals(ValidityStatus.INVALID_SIGNATURE, status(sign(unsignedKey()).apply { sigValue = byteArrayOf(1, 2, 3) }))
        assertEquals(ValidityStatus.TAMPERED_CONTENT, status(sign(unsignedKey()).apply { companyName = "Other" }))
        // Reading the status before any key is set is expected to throw IllegalStateException
        // rather than report a status.
        assertThrows(IllegalStateException::class.java) { LicenseKeyVerifier(MDMVerifySigProvider()).validityStatus }
    }

    @Test
    fun `a valid key turns expired once the date reaches the expiration day`() {
        // Only the clock moves while the key stays set: at noon on the expiration day the key is
        // EXPIRED with 0 days left, although the calendar given for it named 15:30 that day.
        status(sign(unsignedKey()))
        now = GregorianCalendar(2027, 0, 16, 12, 0).time
        assertEquals(ValidityStatus.EXPIRED, verifier.validityStatus)
        assertEquals(0, verifier.daysBeforeExpiration)
        // A key signed with a null expiration date has no days count at all.
        status(sign(unsignedKey().apply { LicenseKeyUtil.setExpirationDate(this, null) }))
        assertNull(verifier.daysBeforeExpiration)
    }

    @Test
    fun `required options pass, or fail with the status or the missing options in the order asked`() {
        status(sign(unsignedKey()))
        verifier.assertValidWithOptions(LicenseContants.OPTION_PULSE)
        // Missing options come back in the order asked, with the present PULSE left out, and the
        // status stays VALID because only options failed.
        val missing = assertThrows(LicenseKeyException::class.java) { verifier.assertValidWithOptions("X", "PULSE", "A") }
        assertEquals(ValidityStatus.VALID, missing.status)
        assertEquals(listOf("X", "A"), missing.missingOptions)
        // For an unsigned key the exception carries NOT_SIGNED even though PULSE is present.
        status(unsignedKey())
        val invalid = assertThrows(LicenseKeyException::class.java) { verifier.assertValidWithOptions("PULSE") }
        assertEquals(ValidityStatus.NOT_SIGNED, invalid.status)
    }

    @Test
    fun `the default provider knows only semdefault and refuses a key signed by another pair under it`() {
        val provider = MDMVerifySigProvider()
        // The default provider has a Signature for its own KEYID and none for KEY_ID.
        assertNotNull(provider.getVerifySignature(MDMVerifySigProvider.KEYID))
        assertNull(provider.getVerifySignature(KEY_ID))
        val defaultVerifier = LicenseKeyVerifier(provider)
        // Signing under the default id with this run's pair lets the verifier find a Signature,
        // and the mismatch is expected as TAMPERED_CONTENT, not INVALID_SIGNATURE.
        defaultVerifier.setLicenseKey(sign(unsignedKey(), MDMVerifySigProvider.KEYID))
        assertEquals(ValidityStatus.TAMPERED_CONTENT, defaultVerifier.validityStatus)
    }
}
