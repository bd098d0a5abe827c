/*
 * Holds a license record that round-trips through JSON and carries one signature over all its
 * other fields. The signer and verifier come from outside the class. withSignature computes
 * signature1 over signature1Payload and returns a copy, and computeSignatureValidity rebuilds that
 * same payload and checks the stored value against it. Expiry is derived from expiryDate as a UTC
 * instant. toJson and fromJson share one lazily built mapper that writes dates as ISO text.
 * Changing any field after signing changes the payload, so signing has to be the last step.
 */
package com.drarara.xdm.licensekey

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.drarara.xdm.licensekey.signature.TextSignatureVerifier
import com.drarara.xdm.licensekey.signature.TextSigner
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Null fields are left out of the written JSON, and unknown keys are skipped on read, so JSON with
 * extra keys still parses.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class LicenseKey(
        @JsonProperty("id")
        val id: String? = null,
        @JsonProperty("partyId")
        val partyId: String? = null,
        @JsonProperty("partyName")
        val partyName: String? = null,
        @JsonProperty("partyCountry")
        val partyCountry: String? = null,
        @JsonProperty("contract")
        val contract: String? = null,
        @JsonProperty("licenseType")
        val licenseType: String? = null,
        @JsonProperty("licenseVersionId")
        val licenseVersionId: String? = null,
        @JsonProperty("licenseVersionName")
        val licenseVersionName: String? = null,
        @JsonProperty("licenseEditionId")
        val licenseEditionId: String? = null,
        @JsonProperty("licenseEditionName")
        val licenseEditionName: String? = null,
        @JsonProperty("metricTypeCode")
        val metricTypeCode: String? = null,
        @JsonProperty("metricTypeLabel")
        val metricTypeLabel: String? = null,
        @JsonProperty("metricQuota")
        val metricQuota: Long? = null,
        @JsonProperty("hasPulse")
        val hasPulse: Boolean = false,
        @JsonProperty("grantedOn")
        val grantedOn: LocalDate? = null,
        @JsonProperty("expiryDate")
        val expiryDate: LocalDate? = null,
        @JsonProperty("instanceUuid")
        val instanceUuid: String? = null,
        @JsonProperty("instanceName")
        val instanceName: String? = null,
        @JsonProperty("instanceReportUuid")
        val instanceReportUuid: String? = null,
        @JsonProperty("instanceReportTimestamp")
        val instanceReportTimestamp: Instant? = null,
        @JsonProperty("instanceCreator")
        val instanceCreator: String? = null,
        @JsonProperty("signature1")
        val signature1: String? = null

) {

    // Returns a new instance and leaves the receiver unchanged. The payload excludes signature1,
    // so re-signing an already signed key signs exactly the same text.
    fun withSignature(signer: TextSigner): LicenseKey {
        return copy(signature1 = signer.computeSignature(signature1Payload()))
    }

    // A missing signature counts as invalid without calling the verifier at all.
    fun computeSignatureValidity(verifier: TextSignatureVerifier): Boolean {
        return signature1?.let {
            verifier.verifySignature(signature1Payload(), it)
        } ?: false
    }

    fun isLicenseExpired(currentInstant: Instant): Boolean {
        // With no expiry date the key never expires. It counts as expired from the expiry instant on.
        return expiryInstant?.let { !currentInstant.isBefore(it) } ?: false
    }

    // Marked as ignored so it is never written as a JSON field and never read back.
    val expiryInstant: Instant?
        @JsonIgnore
        get() {
            // The key stays valid through the whole of expiryDate in UTC. An expiryDate of day D
            // gives midnight UTC at the start of day D+1.
            return expiryDate?.let {
                it.plusDays(1L)
                        .atStartOfDay()
                        .toInstant(ZoneOffset.UTC)
            }
        }

    fun toJson(): String {
        return objectMapper.writeValueAsString(this)
    }

    /**
     * Payload covered by signature1: every field except the signature itself, joined with "--"
     */
    fun signature1Payload() = listOf(
            id,
            partyId,
            partyName,
            partyCountry,
            contract,
            licenseType,
            licenseVersionId,
            licenseVersionName,
            licenseEditionId,
            licenseEditionName,
            metricTypeCode,
            metricTypeLabel,
            metricQuota,
            hasPulse,
            grantedOn,
            expiryDate,
            instanceUuid,
            instanceName,
            instanceReportUuid,
            instanceReportTimestamp,
            instanceCreator
    )
            .joinToString(separator = "--") {
                // Null becomes an empty segment, so every field keeps its position in the joined
                // string. LocalDate and Instant use fixed ISO forms, so the text does not depend
                // on locale. hasPulse prints as true or false, and metricQuota prints as plain
                // digits.
                when (it) {
                    null -> ""
                    is LocalDate -> it.format(DateTimeFormatter.ISO_DATE)
                    is Instant -> DateTimeFormatter.ISO_INSTANT.format(it)
                    else -> it.toString()
                }
            }

    companion object {
        /**
         * Built on first use and shared by every instance. The Kotlin module lets Jackson call the
         * constructor with its defaults, and JavaTimeModule handles LocalDate and Instant. Turning
         * off timestamps makes those types serialize as ISO strings, not numbers.
         */
        val objectMapper: ObjectMapper by lazy {
            ObjectMapper()
                    .registerKotlinModule()
                    .registerModule(JavaTimeModule())
                    .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        }

        /**
         * Fields missing from the JSON take their constructor defaults: null, or false for
         * hasPulse. Malformed JSON makes Jackson throw instead of returning a partial key.
         */
        fun fromJson(content: String): LicenseKey {
            return objectMapper.readValue(content, LicenseKey::class.java)
        }

    }
}
