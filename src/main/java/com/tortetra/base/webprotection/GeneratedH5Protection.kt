package com.tortetra.base.webprotection

/**
 * Key material of the encrypted local web bundle. It is generated with the bundle for a signed
 * build and is not part of this source, so both keys are empty and [H5Archive.Reader] refuses.
 */
internal object GeneratedH5Protection {
    val keyBytes: ByteArray = ByteArray(0)
    val publicKeyBytes: ByteArray = ByteArray(0)
}
