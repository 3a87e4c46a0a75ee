/*
 * Writes the PNG bitmaps of a print dialog to a cache folder and shares them through the system
 * chooser. It then closes the local and global dialogs. The work runs on the IO dispatcher and
 * switches to Main only for toasts and for starting the activity. Files are exposed through the
 * app's FileProvider authority, packageName plus ".fileprovider". Read permission is granted both
 * by intent flag and to each package that resolves the chooser.
 */
package com.tortetra.navigation.compose.globaldialog

import Res.R
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getStringResource
import java.io.BufferedOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun shareImages(
    content: GlobalDialogContent.PrintDialogContent,
    context: Context,
    isShowDialog: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) {
        val bitmaps = content.bitmaps
        val imageUris = mutableListOf<Uri>()
        // Deleting and recreating the folder on every call removes images left from earlier
        // shares. It also means the URIs from a previous share stop resolving.
        val cacheDir = File(context.cacheDir, "shared_images").apply {
            if (exists()) {
                deleteRecursively()
            }
            mkdirs()
        }
        for (i in bitmaps.indices) {
            // The timestamp plus the index keeps names unique within one call, for example
            // share_image_<millis>_0.png and share_image_<millis>_1.png.
            val tempFile = File(cacheDir, "share_image_${System.currentTimeMillis()}_$i.png")
            try {
                BufferedOutputStream(tempFile.outputStream()).use { output ->
                    bitmaps[i].compress(Bitmap.CompressFormat.PNG, 100, output)
                    output.flush()
                }
                // Only files that exist and are non-empty get a URI, so a failed compress is
                // skipped instead of being shared.
                if (tempFile.exists() && tempFile.length() > 0) {
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        tempFile
                    )
                    imageUris.add(uri)
                } else {
                    Logger.error("Share", "File not created or empty: ${tempFile.absolutePath}")
                }
            } catch (e: Exception) {
                Logger.errorWithThrowable("Share", "Error saving image $i", e)
            }
        }
        // When no image could be saved, a toast is shown and the function returns early. Neither
        // isShowDialog nor the global dialog is changed on this path.
        if (imageUris.isEmpty()) {
            withContext(Dispatchers.Main) {
                showAppToastFromResource()
            }
            return@withContext
        }
        val shareIntent = Intent().apply {
            type = "image/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // One image goes out as a single EXTRA_STREAM with ACTION_SEND. Two or more go out as
            // a list with ACTION_SEND_MULTIPLE.
            if (imageUris.size == 1) {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, imageUris[0])
            } else {
                action = Intent.ACTION_SEND_MULTIPLE
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(imageUris))
            }
        }
        val chooserIntent = Intent.createChooser(shareIntent, getStringResource(R.string.ma))
        val resInfoList = context.packageManager.queryIntentActivities(chooserIntent, 0)
        // Each package found for the chooser intent receives read access to every URI, in addition
        // to the flag set on the intent.
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            imageUris.forEach { uri ->
                context.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
        // NEW_TASK allows startActivity with a context that may not be an Activity.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            withContext(Dispatchers.Main) {
                context.startActivity(chooserIntent)
            }
        } catch (e: Exception) {
            Logger.errorWithThrowable("Share", "Failed to start share activity", e)
            withContext(Dispatchers.Main) {
                showNoSharingAppsToast()
            }
        }
        // The local flag is cleared first, and GlobalDialogController.dismiss runs only after a
        // 300 ms pause.
        isShowDialog.value = false
        delay(300)
        GlobalDialogController.dismiss()
    }
}
