/*
 * Runs both license key formats end to end with a DSA key pair made for this run. An XML key is
 * filled in, signed under the id example, written to a temporary key file and read back by two
 * verifiers. A JSON key is then signed, turned into JSON and checked after parsing. The sign and
 * verify providers map the id to a Signature set up with this pair and return null for any other
 * id.
 */
package com.drarara.xdm.licensekey.example

import com.drarara.xdm.licensekey.LicenseKey
import com.drarara.xdm.licensekey.legacy.ISignSignatureProvider
import com.drarara.xdm.licensekey.legacy.IVerifySignatureProvider
import com.drarara.xdm.licensekey.legacy.LicenseKeyException
import com.drarara.xdm.licensekey.legacy.LicenseKeySigner
import com.drarara.xdm.licensekey.legacy.LicenseKeyUtil
import com.drarara.xdm.licensekey.legacy.LicenseKeyVerifier
import com.drarara.xdm.licensekey.legacy.MDMVerifySigProvider
import com.drarara.xdm.licensekey.legacy.jaxb.Attribute
import com.drarara.xdm.licensekey.legacy.jaxb.LegacyLicenseKey
import com.drarara.xdm.licensekey.signature.TextSignatureVerifier
import com.drarara.xdm.licensekey.signature.TextSigner
import java.io.File
import java.io.FileOutputStream
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.LocalDate
import java.util.GregorianCalendar

/**
 * Example: signs an XML key and a JSON key with a key pair of its own, then verifies them.
 */
fun main() {
    // The pair exists only for this run, so nothing signed here verifies against any other key;
    // DSA keys are what the SHA1withDSA signatures below need.
    val generator = KeyPairGenerator.getInstance("DSA")
    generator.initialize(1024)
    val pair = generator.generateKeyPair()
    val keyId = "example"

    // The XML key, signed and written to a .semkey file
    val xmlKey = LegacyLicenseKey()
    xmlKey.companyName = "Example Company"
    xmlKey.licenseNumber = "LN-0001"
    xmlKey.options += listOf("PULSE", "REPORTS")
    xmlKey.attributes += Attribute().apply { name = "seats"; value = "10" }
    // Expiry is 30 days after the current moment; GregorianCalendar.add rolls the month and year
    // over as needed.
    LicenseKeyUtil.setExpirationDate(xmlKey, GregorianCalendar().apply { add(GregorianCalendar.DAY_OF_MONTH, 30) })
    // The signing Signature is handed out only for keyId, so signing under any other id gets null
    // from this provider.
    LicenseKeySigner(ISignSignatureProvider { id ->
        if (id == keyId) Signature.getInstance("SHA1withDSA").apply { initSign(pair.private) } else null
    }).signLicenseKey(xmlKey, keyId)
    // The temp file takes the key file extension, and deleteOnExit removes it when the JVM ends
    // normally.
    val file = File.createTempFile("example", "." + LicenseKeyUtil.KEY_FILE_EXTENSION)
    file.deleteOnExit()
    FileOutputStream(file).use { LicenseKeyUtil.writeLicenseKey(xmlKey, it) }

    // Verified from the file
    val verifier = LicenseKeyVerifier(IVerifySignatureProvider { id ->
        if (id == keyId) Signature.getInstance("SHA1withDSA").apply { initVerify(pair.public) } else null
    })
    // The verifier's provider mirrors the signer's and answers only keyId; here it reads the key
    // back from the file just written.
    verifier.setLicenseKeyFromFile(file)
    println("XML key status: ${verifier.validityStatus}")
    println("XML key days left: ${verifier.daysBeforeExpiration}")
    // assertValidWithOptions reports failure by throwing LicenseKeyException, so this try
    // expression yields a text on either path.
    val pulse = try {
        verifier.assertValidWithOptions("PULSE")
        "passes"
    } catch (e: LicenseKeyException) {
        "fails: ${e.message}"
    }
    println("assertValidWithOptions(\"PULSE\") $pulse")

    // This verifier uses MDMVerifySigProvider instead of the example pair, so its status shows how
    // the same file fares against that provider.
    val defaultVerifier = LicenseKeyVerifier(MDMVerifySigProvider())
    defaultVerifier.setLicenseKeyFromFile(file)
    println("XML key status with the default key: ${defaultVerifier.validityStatus}")

    // The JSON key
    val jsonKey = LicenseKey(id = "example-1", partyName = "Example Company", hasPulse = true,
            expiryDate = LocalDate.now().plusDays(30))
            .withSignature(TextSigner(pair.private.encoded))
    val json = jsonKey.toJson()
    println("JSON key: $json")
    // Signing used the private key's encoded bytes, and the check uses the public key's after
    // parsing the JSON back, so the signature must survive the round trip.
    println("JSON key signature valid: " +
            LicenseKey.fromJson(json).computeSignatureValidity(TextSignatureVerifier(pair.public.encoded)))
}
