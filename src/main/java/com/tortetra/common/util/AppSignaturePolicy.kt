/*
 * Accepts a list of certificate byte arrays only when every one hashes, via SHA-256 as lowercase
 * hex, to a member of a fixed set.
 */
package com.tortetra.common.util

import java.security.MessageDigest

object AppSignaturePolicy {
    // SHA-256 digests of the trusted signing certificate(s).
    private val trustedHashes: Set<String> = setOf(
        "498b9c1263780cc445da15e3b3f3f108c6c05cbd7ab4121798b707f3f0c4f209"
    )

    fun verifyCertificates(currentCertificates: List<ByteArray>): Boolean {
        // Without this guard, all() on an empty list would return true.
        if (currentCertificates.isEmpty()) return false
        return currentCertificates.all { certificate ->
            if (certificate.isEmpty()) return@all false
            val hash = MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { byte ->
                "%02x".format(byte)
            }
            hash in trustedHashes
        }
    }
}
