package com.drarara.xdm.licensekey.signature

import com.drarara.commons.util.io.IOUtil

// Provides the public key that will be used to verify the license key.
object VerifyKeyProvider {

    val keyBytes: ByteArray by lazy {
        IOUtil.getResourceAsBytes(VerifyKeyProvider::class.java, "semdefault.pukey")
    }
}
