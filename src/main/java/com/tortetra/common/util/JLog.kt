/*
 * Wraps android.util.Log with a fixed default tag, and packs the app's log folder into a zip for
 * sharing. Each write method returns early on a blank message, or also a blank tag in the WithTag
 * variants. It forwards to Log only when Logger.isDebugEnabled() is true, and hands any exception
 * to Logger.logException instead of throwing. sendLog clears older zips, zips up to three files on
 * an IO coroutine and passes the zip's file URI to its callback. shareFile turns that URI into a
 * FileProvider URI, grants access to the receiving apps and opens a chooser.
 */
package com.tortetra.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.extension.getCurrentActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object JLog {
    @JvmField
    val TAG = "MUSEUM"

    /**
     * Logger.DEBUG is false, so isDebugEnabled() returns false and this and the other level
     * methods write nothing.
     */
    fun verbose(message: String?) {
        try {
            if (message.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.v(TAG, it) }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun verboseWithTag(tag: String?, message: String?) {
        try {
            // Unlike Logger, a null or blank tag drops the message rather than falling back to a
            // default tag.
            if (message.isNullOrBlank() || tag.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.v(tag, it) }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    fun debug(message: String?) {
        try {
            if (message.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.d(TAG, it) }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    fun debugWithTag(tag: String?, message: String?) {
        try {
            if (message.isNullOrBlank() || tag.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message?.let { Log.d(tag, it) }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun info(message: String?) {
        try {
            if (message.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.i(TAG, it) }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    fun infoWithTag(tag: String?, message: String?) {
        try {
            if (message.isNullOrBlank() || tag.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.i(tag, it) }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun warn(message: String?) {
        try {
            if (message.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.w(TAG, it) }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun warnWithTag(tag: String?, message: String?) {
        try {
            if (message.isNullOrBlank() || tag.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.w(tag, it) }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun error(message: String?) {
        try {
            if (message.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.e(TAG, it) }
            }

        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    fun errorWithTag(tag: String?, message: String?) {
        try {
            if (message.isNullOrBlank() || tag.isNullOrBlank()) return
            if(Logger.isDebugEnabled()){
                message.let { Log.e(tag, it) }
            }

        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Returns at once; the work runs in a new IO scope with a SupervisorJob that no caller holds,
     * so it is not tied to any lifecycle. The callback runs on an IO thread and only after a zip
     * was written; a missing folder, a null listing or an IOException ends without calling it.
     */
    fun sendLog(function: ((uri: Uri) -> Unit)? = null) {
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        scope.launch {
            try {
                // Old zips are removed first so the listing below does not pick them up and nest
                // them inside the new archive.
                deleteOldLogs()
                val folderPath = getExternalFilesPath("jaco_log/logDir")

                val folder = File(folderPath)
                if (folder.exists() && folder.isDirectory) {
                    val files = folder.listFiles()
                    val filesToZip = java.util.ArrayList<File>()
                    if (files != null) {
                        filesToZip.addAll(files)
                        // At most three files go in, in the unsorted order listFiles returns them:
                        // with five files only the first three are zipped, and with two both are.
                        val filesToInclude = filesToZip.subList(
                            0,
                            minOf(3, filesToZip.size)
                        ) // 限制压缩前3个文件
                        try {
                            // The zip is written into the same folder it reads from, so it stays
                            // beside the logs until the next sendLog call deletes it.
                            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                            val zipFileName = "jaco_${timeStamp}_log.zip"
                            val zipFile = File(folder, zipFileName)
                            val fos = FileOutputStream(zipFile)
                            val zos = ZipOutputStream(fos)

                            try {
                                for (file in filesToInclude) {
                                    zos.putNextEntry(ZipEntry(file.name))
                                    // use closes each input file even when a read fails; read
                                    // returns -1 at end of file, which ends the copy loop.
                                    FileInputStream(file).use { fis ->
                                        val buffer = ByteArray(1024)
                                        var length: Int
                                        while (fis.read(buffer).also { length = it } > 0) {
                                            zos.write(buffer, 0, length)
                                        }
                                    }
                                    zos.closeEntry()
                                }

                                zos.close()
                            } catch (e: IOException) {
                                // On a failed write the partial zip is closed and deleted before
                                // the exception is rethrown to the outer catch, so no broken
                                // archive reaches the callback or the next listing.
                                runCatching { zos.close() }
                                runCatching { fos.close() }
                                zipFile.delete()
                                throw e
                            }
                            fos.close()
                            val zipUri = zipFile.toUri()
                            debugWithTag("log_report", "压缩完成: $zipUri")
                            function?.invoke(zipUri)
                        } catch (e: IOException) {
                            Logger.logException(e)
                        }
                    } else {
                        debugWithTag("log_report", "文件夹内没有文件.")
                    }
                } else {
                    debugWithTag("log_report", "文件夹不存在或不是一个文件夹.")
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Deletes only plain files whose name ends in .zip in any case, so "LOG.ZIP" is removed while
     * subfolders and other logs stay; a failed delete is logged and the loop goes on.
     */
    fun deleteOldLogs() {
        try {
            val folderPath = getExternalFilesPath("jaco_log/logDir")
            val folder = folderPath?.let { File(it) }
            if (folder != null && folder.isDirectory) {
                folder.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.lowercase(Locale.getDefault()).endsWith(".zip")) {
                        if (file.delete()) {
                            debugWithTag("log_report", "Deleted file: ${file.name}")
                        } else {
                            debugWithTag("log_report", "Failed to delete file: ${file.name}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun shareFile(fileUri: Uri) {
        // MainScope runs on the main thread, so this may be called from the IO callback of
        // sendLog.
        MainScope().launch {
            withContext(Dispatchers.Main) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // 获取文件的 Uri 路径
                val file = fileUri.path?.let { File(it) }
                if (file != null && file.exists()) {
                    // The authority is the package name plus ".fileprovider";
                    // FileProvider.getUriForFile throws IllegalArgumentException if no provider
                    // with that authority covers the file's directory.
                    val uri = FileProvider.getUriForFile(
                        getAppContext(),
                        getAppContext().packageName + ".fileprovider",
                        file
                    )
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.type = "application/zip"  // 设置文件的 MIME 类型
                    grantUriPermissions(getAppContext(), shareIntent, uri, true)
                }
                // The chooser opens even when the file is missing, then with no stream or type;
                // with no current activity nothing is shown.
                getCurrentActivity()?.startActivity(Intent.createChooser(shareIntent, "Share Log"))
            }
        }
    }

    /**
     * Sets the flags on the intent and also grants them through Context.grantUriPermission to each
     * package whose activity resolves the intent; shareFile passes writeAble true, so read and
     * write are both granted.
     */
    private fun grantUriPermissions(
        context: Context,
        intent: Intent,
        uri: Uri?,
        writeAble: Boolean
    ) {
        var intentFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // writeAble表明url具有写的权限
        if (writeAble) {
            intentFlags = intentFlags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        }
        intent.addFlags(intentFlags)
        val listInfo = context.packageManager.queryIntentActivities(intent, 0x00010000)
        for (resInfo in listInfo) {
            val packageName = resInfo.activityInfo.packageName
            context.grantUriPermission(packageName, uri, intentFlags)
        }
    }
}
