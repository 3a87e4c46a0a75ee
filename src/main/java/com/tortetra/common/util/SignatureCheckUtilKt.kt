/*
 * Reads the app's own signing certificates through PackageManager and passes their encoded bytes
 * to AppSignaturePolicy.verifyCertificates. checkAppSignature returns null for a null context, a
 * failed lookup or no signers, and otherwise returns the policy's result. isAppSignatureValid
 * turns anything but true into false.
 */
package com.tortetra.common.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

fun isAppSignatureValid(context: Context?): Boolean {
    return checkAppSignature(context) == true
}

fun checkAppSignature(context: Context?): Boolean? {

    return if (context != null) {
        try {
            val info: PackageInfo
            // API 33 and above need PackageInfoFlags. API 28 to 32 ask for signing certificates
            // with an int flag, and older versions read the legacy signatures array.
            if (Build.VERSION.SDK_INT >= 33) {
                info = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // apkContentsSigners holds the certificates that currently sign the APK's
                    // contents.
                    info.signingInfo?.apkContentsSigners
                } else {
                    info.signatures
                }?.takeIf { it.isNotEmpty() }?.let { sigs ->
                    AppSignaturePolicy.verifyCertificates( sigs.map { sig -> sig.toByteArray() })
                }
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                info = context.packageManager.getPackageInfo(
                    context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                )
                info.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }?.let { sigs ->
                    AppSignaturePolicy.verifyCertificates(sigs.map { sig -> sig.toByteArray() })
                }
            } else {
                info = context.packageManager.getPackageInfo(
                    context.packageName, PackageManager.GET_SIGNATURES
                )
                info.signatures?.takeIf { it.isNotEmpty() }?.let { sigs ->
                    AppSignaturePolicy.verifyCertificates(sigs.map { sig -> sig.toByteArray() })
                }
            }
        } catch (e: Exception) {
            // Any exception, including a failed package lookup, is logged and yields null.
            Logger.logException(e)
            null
        }
    } else {
        null
    }

}
