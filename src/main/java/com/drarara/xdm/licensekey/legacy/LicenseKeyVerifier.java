/*
 * Decides whether a license key is usable. A source is set first, and the first status query then
 * loads the key, checks that it is signed and verifies the signature over
 * LicenseKeyUtil.getSignedContent with a Signature from the verify provider. The resulting
 * ValidityStatus is cached together with the loaded key. Later queries reuse the cached status but
 * recheck the expiration date against the date provider, so a VALID key can turn EXPIRED while the
 * verifier is in use. Setting a new source clears both cached values, and callers only ever
 * receive copies of the key.
 */
package com.drarara.xdm.licensekey.legacy;

import com.drarara.commons.util.lang.Assert;
import com.drarara.commons.util.time.CurrentDateProvider;
import com.drarara.commons.util.time.SystemCurrentDateProvider;
import com.drarara.xdm.licensekey.legacy.jaxb.LegacyLicenseKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies a license key
 */
public class LicenseKeyVerifier {

    /**
     * Outcome of verification; any value other than VALID or LICENSE_KEY_NOT_DEFINED is logged as
     * a warning when it is first computed.
     */
    public enum ValidityStatus {
        VALID, LICENSE_KEY_NOT_DEFINED, INVALID_LICENSE_KEY_FILE_FORMAT, NOT_SIGNED, INVALID_SIGNATURE, TAMPERED_CONTENT, EXPIRED
    }

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    private ILicenseKeySource mLicenseKeySource;

    /**
     * Key loaded by initValidity; it is null until the first status query, and it stays null if no
     * key was found or loading threw.
     */
    private LegacyLicenseKey mLicenseKey;

    private final CurrentDateProvider currentDateProvider;

    private final IVerifySignatureProvider verifySignatureProvider;

    /**
     * Cached status, where null means not yet computed. Once it is EXPIRED it stays so until a new
     * source is set, because the expiry recheck only runs while the status is VALID.
     */
    private ValidityStatus mValidityStatus;

    /**
     * Source of a license key, which can be read several times.
     */
    public interface ILicenseKeySource {

        /**
         * May return null when no key is available; a RuntimeException thrown here is reported as
         * INVALID_LICENSE_KEY_FILE_FORMAT.
         */
        public LegacyLicenseKey getLicenseKey();

    }

    /**
     * Wraps an in-memory key, and each read returns an XML round-trip copy, so the verifier never
     * caches the caller's object.
     */
    static class LicenseKeyHolder implements ILicenseKeySource {

        private LegacyLicenseKey mLicenseKey;

        public LicenseKeyHolder(LegacyLicenseKey pLicenseKey) {
            super();
            this.mLicenseKey = pLicenseKey;
        }

        @Override
        public LegacyLicenseKey getLicenseKey() {
            if (mLicenseKey == null)
                return null;
            return LicenseKeyUtil.copyLicenseKey(mLicenseKey);
        }

    }

    static class FileLKeySource implements ILicenseKeySource {

        private File mLicenseKeyFile;

        public FileLKeySource(File pXMLLicenseKeyFile) {
            super();
            this.mLicenseKeyFile = pXMLLicenseKeyFile;
        }

        @Override
        public LegacyLicenseKey getLicenseKey() {
            FileInputStream fis;
            try {
                // A missing or unopenable file gives null and thus LICENSE_KEY_NOT_DEFINED, while
                // unparseable content throws and becomes INVALID_LICENSE_KEY_FILE_FORMAT.
                fis = new FileInputStream(mLicenseKeyFile);
            } catch (FileNotFoundException e1) {
                return null;
            }
            try {
                return LicenseKeyUtil.readLicenseKey(fis);
            } finally {
                // The stream is closed even when parsing throws, and a close failure is ignored,
                // so it cannot replace the parse result or the parse error.
                try {
                    fis.close();
                } catch (IOException e) {
                    // eat it
                }
            }
        }

    }

    static class StringReaderLKeySource implements ILicenseKeySource {

        private String mLicenseKeyAsString;

        public StringReaderLKeySource(String pXMLLicenseKeyString) {
            super();
            this.mLicenseKeyAsString = pXMLLicenseKeyString;
        }

        @Override
        public LegacyLicenseKey getLicenseKey() {
            // A null string means there is no key, not a format error.
            if (mLicenseKeyAsString == null)
                return null;
            return LicenseKeyUtil.readLicenseKey(new StringReader(mLicenseKeyAsString));

        }

    }

    public LicenseKeyVerifier(IVerifySignatureProvider pVerifySigProvider) {
        // Uses the system clock for the expiry checks.
        this(SystemCurrentDateProvider.INSTANCE, pVerifySigProvider);
    }

    public LicenseKeyVerifier(final CurrentDateProvider currentDateProvider, final IVerifySignatureProvider verifySigProvider) {
        Assert.assertArgumentNotNull(currentDateProvider);
        Assert.assertArgumentNotNull(verifySigProvider);
        this.currentDateProvider = currentDateProvider;
        this.verifySignatureProvider = verifySigProvider;
    }

    /**
     * Initializes the verifier with the given filelicense key
     *
     * @param pLicenseKeyFile
     */
    public void setLicenseKeyFromFile(File pLicenseKeyFile) {

        setLicenseKeySource(new FileLKeySource(pLicenseKeyFile));
    }

    public void setLicenseKeyFromString(String pLicenseKeyStringContent) {
        setLicenseKeySource(new StringReaderLKeySource(
                pLicenseKeyStringContent));
    }

    /**
     * Initializes the verifier with the given licensekey
     *
     * @param pLicenseKey
     */
    public void setLicenseKey(LegacyLicenseKey pLicenseKey) {
        setLicenseKeySource(new LicenseKeyHolder(pLicenseKey));
    }

    /**
     * Initializes the verifier with the given licensekey content
     *
     * @param pLicenseKeyHolder
     */
    public void setLicenseKeySource(ILicenseKeySource pLicenseKeyHolder) {
        // Both caches are cleared, so the next status query loads from the new source.
        mLicenseKey = null;
        mValidityStatus = null;
        mLicenseKeySource = pLicenseKeyHolder;

    }

    /**
     * Returns <code>true</code> if and only if the License Key status is
     * ValidityStatus.VALID
     *
     * @return true if the License Key is valid
     */
    public boolean isValid() {
        if (getValidityStatus() == ValidityStatus.VALID) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the License Keys Status
     *
     * @return ValidityStatus
     */
    public ValidityStatus getValidityStatus() {
        // This is the first query since the source was set, so the status is computed and logged
        // only once here.
        if (mValidityStatus == null) {

            mValidityStatus = initValidity();

            if (mValidityStatus != ValidityStatus.VALID
                    && mValidityStatus != ValidityStatus.LICENSE_KEY_NOT_DEFINED) {
                logger.warn("License Key validaty status is " + mValidityStatus);
                // For signature failures the signed text, key id, signature bytes and whole key
                // are logged so they can be compared with what was signed; a key is always loaded
                // when the status is one of these.
                if (mValidityStatus == ValidityStatus.INVALID_SIGNATURE
                        || mValidityStatus == ValidityStatus.TAMPERED_CONTENT
                        || mValidityStatus == ValidityStatus.NOT_SIGNED) {
                    LegacyLicenseKey lkey = getLicenseKey();
                    logger.warn("SignedContent is:{}",
                            LicenseKeyUtil.getSignedContent(lkey));
                    logger.warn("SigKeyID is:{}", lkey.getSigKeyID());
                    logger.warn("SigValue is:{}", lkey.getSigValue());
                    logger.warn("License Key: {}", LicenseKeyUtil.toXMLString(lkey));
                }
            } else {
                // Debug logging only; the key is null here when the status is
                // LICENSE_KEY_NOT_DEFINED.
                if (logger.isDebugEnabled()) {
                    logger.debug("License Key validaty status is "
                            + mValidityStatus);
                    LegacyLicenseKey lkey = getLicenseKey();
                    if (lkey != null) {
                        logger.debug("SignedContent is:{}",
                                LicenseKeyUtil.getSignedContent(lkey));
                        logger.debug("SigKeyID is:{}", lkey.getSigKeyID());
                        logger.debug("SigValue is:{}", lkey.getSigValue());
                    }
                }
            }
        }
        // mLicenseKey is non-null whenever the status is VALID, so no null check is needed.
        if (mValidityStatus == ValidityStatus.VALID
                && mLicenseKey.getExpirationDate() != null) {
            // the expiration is checked again on each call
            if (LicenseKeyUtil.isExpired(this.mLicenseKey, currentDateProvider)) {
                mValidityStatus = ValidityStatus.EXPIRED;
            }
        }
        return mValidityStatus;
    }

    /**
     * Runs the checks in order and stops at the first failure. No source throws
     * IllegalStateException, a source exception gives INVALID_LICENSE_KEY_FILE_FORMAT, and no key
     * gives LICENSE_KEY_NOT_DEFINED. A missing key id or signature value gives NOT_SIGNED, an
     * unknown key id gives INVALID_SIGNATURE, and a mismatch gives TAMPERED_CONTENT. Expiry is
     * checked in getValidityStatus, not here.
     */
    private ValidityStatus initValidity() {
        if (mLicenseKeySource == null) {
            throw new IllegalStateException(
                    "License Key Source should be set first");
        }

        try {
            mLicenseKey = this.mLicenseKeySource.getLicenseKey();
        } catch (RuntimeException ex) {
            logger.warn(
                    "LicenseKeySource raised an exception. Message was {}",
                    ex.getMessage());
            return ValidityStatus.INVALID_LICENSE_KEY_FILE_FORMAT;
        }

        if (mLicenseKey == null) {
            return ValidityStatus.LICENSE_KEY_NOT_DEFINED;
        }

        if (mLicenseKey.getSigKeyID() == null
                || mLicenseKey.getSigValue() == null) {
            return ValidityStatus.NOT_SIGNED;
        }

        // Exceptions from the provider are not caught; they leave this method, and the cached
        // status then stays null.
        final Signature signature = verifySignatureProvider
                .getVerifySignature(mLicenseKey.getSigKeyID());
        if (signature == null) {
            return ValidityStatus.INVALID_SIGNATURE;
        }

        try {
            // update fails only when the Signature was not initialised for verification, which is
            // a provider setup problem rather than a key problem, so it becomes an exception
            // instead of a status.
            signature.update(LicenseKeyUtil.getSignedContent(mLicenseKey));
        } catch (SignatureException e1) {
            // This Exception should never been raised.
            logger.debug("Unexpected exception on signature.update()", e1);
            throw new RuntimeException(
                    "Signature not configured properly please check the Verify Signature Provider!!!");
        }

        try {
            // verify throws for a badly encoded signature value, and that is reported as
            // INVALID_SIGNATURE rather than TAMPERED_CONTENT.
            if (signature.verify(mLicenseKey.getSigValue())) {
                return ValidityStatus.VALID;
            } else {
                return ValidityStatus.TAMPERED_CONTENT;
            }
        } catch (SignatureException e) {
            logger.debug("signature.verify() raised an exception.", e);
            return ValidityStatus.INVALID_SIGNATURE;
        }
    }

    /**
     * Returns a copy of the License key that has been loaded
     *
     */
    public LegacyLicenseKey getLicenseKey() {
        if (mLicenseKey != null) {
            // Clone the License Key Before returning it !!
            return LicenseKeyUtil.copyLicenseKey(mLicenseKey);
        }
        return null;
    }

    /**
     * Returns the number of days before the expiration of the License key.
     * Returns a negative number if the date is passed. Returns <code>0</code>
     * if the License Key is not valid. Returns <code>null</code> if no
     * expiration date is defined.
     */
    public Integer getDaysBeforeExpiration() {
        // isValid loads the key on first use. A key whose status is EXPIRED is not valid, so this
        // returns 0 for it rather than a negative count, and a valid key without an expiration
        // date gives null.
        if (!this.isValid()) {
            return 0;
        }
        return LicenseKeyUtil.getDaysBeforeExpiration(mLicenseKey, currentDateProvider);
    }

    /**
     * Assert that license Key is valid and contains all the given options
     * @param requiredOptions
     * @throws LicenseKeyException
     */
    public void assertValidWithOptions(String... requiredOptions) throws LicenseKeyException {
        if (!isValid()) {
            // The exception gets a copy of the key, which is null when none was loaded.
            throw LicenseKeyException.invalidStatus(getLicenseKey(), getValidityStatus());
        }
        final LegacyLicenseKey key = getLicenseKey();
        List<String> missingOptions = new ArrayList<>();
        // Each required option that the key lacks is collected in argument order, duplicates
        // included, and with no arguments only validity is checked. For example, key options
        // [PULSE] and arguments PULSE, X give missing [X].
        for(String requiredOption : requiredOptions) {
            if(!key.getOptions().contains(requiredOption)) {
                missingOptions.add(requiredOption);
            }
        }
        if(!missingOptions.isEmpty()) {
            throw LicenseKeyException.missingRequiredOptions(key, missingOptions);
        }
    }
}
