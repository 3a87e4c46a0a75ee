/*
 * Collects helpers for writing files, decoding bitmaps, creating directories, deleting by URI,
 * working with path strings, hashing file content, reading video metadata and detecting file type
 * from header bytes. Helpers that take a nullable path go through toFileOrNull and isBlank, so
 * null or blank input returns null or false instead of throwing. getMetaData depends on
 * readHeaderHex for the first four bytes and passes their hex form to FileMetaData.fromHeaderHex.
 */
package com.tortetra.common.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.tortetra.common.file.FileMetaData
import com.tortetra.common.file.HexKt
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.util.Date

object FileUtil {

    @Throws(IOException::class)
    fun writeText(file: File,
             txt: String,
             create: Boolean= true){
        // createNewFile does not create parent directories, so a missing parent makes it throw
        // IOException. writeText replaces any existing content and writes UTF-8.
        if (!file.exists()){
            when (create) {
                true -> file.createNewFile()
                else -> throw IOException("no such file")
            }
        }
        file.writeText(txt)
    }

    @Throws(IOException::class)
    fun loadBitmap(file: File): Bitmap? = when {
        !file.exists()                              -> null
        else ->
            with(file.readBytes()) {
                BitmapFactory.decodeByteArray(this, 0, this.size)
            }
    }


    /**
     * The lambda runs only for a non-null file. An existing directory gives true, an existing
     * plain file gives false, and a missing path gives the result of mkdirs.
     */
    fun ensureDirectory(file: File?): Boolean = file != null && {
        if (file.exists())
            file.isDirectory
        else
            file.mkdirs()
    }.invoke()

    fun ensureDirectoryPath(dirPath: String?): Boolean = ensureDirectory(toFileOrNull(dirPath))

    fun deleteContentUri(context: Context, uri: Uri): Boolean = try {
        // This is true only when the resolver reports at least one deleted row. Any exception,
        // such as a permission failure, is logged and gives false.
        context.contentResolver.delete(uri, null, null) > 0
    } catch (e: Exception) {
        Logger.e(e)
        false
    }

    fun deleteFileUri(uri: Uri): Boolean = try {
        // A null path makes !! throw, and the catch turns that into false.
        File(uri.path!!).delete()
    } catch (e: Exception) {
        Logger.e(e)
        false
    }


    /**
     * Schemes other than content and file, including a null scheme, give false without deleting
     * anything.
     */
    fun deleteUri(context: Context, uri: Uri): Boolean = when (uri.scheme) {
        ContentResolver.SCHEME_CONTENT -> deleteContentUri(context, uri)
        "file" -> deleteFileUri(uri)
        else -> false
    }

    /**
     * Skips null parts and ends each appended part with a slash unless it already ends with one.
     * ["a", null, "b/"] gives "a/b/". An empty first part adds nothing, because lastIndexOf
     * returns -1, which equals length - 1 on an empty builder.
     */
    fun joinPath(parts: Array<out String?>): String {
        val sb = StringBuilder()
        parts.forEach {
            if(it != null){
                sb.append(it)
                if (sb.lastIndexOf("/") != sb.length - 1) {
                    sb.append("/")
                }
            }
        }
        return sb.toString()
    }

    /**
     * Returns the text after the last dot, or "" when there is none, so "a/b.tar.gz" gives "gz".
     */
    fun removeDots(filePath: String) = filePath.substringAfterLast(".", "")
    fun removeSlashes(filePath: String) = filePath.substringAfterLast("/")
    /**
     * "dir/photo.jpg" gives "photo"; a name without a dot is returned whole.
     */
    fun stripExtension(filePath: String): String = removeSlashes(filePath)
            .substringBeforeLast(".")

    /**
     * The !! cannot throw here, because isBlank returns true for null.
     */
    fun toFileOrNull(filePath: String?): File? = when (isBlank(filePath)) {
        true -> null
        else -> File(filePath!!)
    }


    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun md5OfFile(file: File): String {
        // Reads in 4096-byte chunks, so large files are never fully loaded into memory.
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { fis ->
            val dataBytes = ByteArray(4096)
            var nread = 0
            while (fis.read(dataBytes).also { nread = it } != -1) {
                md.update(dataBytes, 0, nread)
            }
        }


        // For a Byte, %02x formats the unsigned value, so -1 becomes "ff". The result is 32
        // lowercase hex characters.
        return md.digest().joinToString("") { String.format("%02x", it) }
    }


    fun formatNow(format: DateFormat): String = formatMillis(
            System.currentTimeMillis(),
            format)


    /**
     * Calls videoInfo once with the duration in milliseconds, the width and the height. Missing
     * metadata or a blank path gives zeros. An exception from setDataSource is not caught here and
     * propagates after the retriever is released.
     */
    fun extractVideoInfo(file: File, videoInfo: (
            duration: Int,
            width: Int,
            height: Int) -> Unit) {
        val retriever = MediaMetadataRetriever()
        var width = "0"
        var height = "0"
        var timeInMillisec = "0"

        try {
            when {
                file.path.isNullOrBlank() -> Unit
                else -> {
                    retriever.setDataSource(file.path)
                    try {
                        timeInMillisec = retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION
                        ) ?: "0"
                        width = retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                        ) ?: "0"
                        height = retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                        ) ?: "0"
                    } catch (e: IllegalArgumentException) {
                        Logger.e(e)
                    }
                }
            }
        } finally {
            // Releasing in finally frees the retriever even when setDataSource throws.
            retriever.release()
        }

        // The callback runs after release, and toInt throws NumberFormatException if a metadata
        // value is not integer text.
        videoInfo(timeInMillisec.toInt(), width.toInt(), height.toInt())
    }

    /**
     * Null, "" and whitespace-only strings all count as blank, because all() on an empty string is
     * true.
     */
    fun isBlank(s: String?): Boolean = when (s) {
        null -> true
        else -> s.all { ch -> Character.isWhitespace(ch) }
    }

    // Reads the first four bytes of the file as a hex string
    @Throws(IOException::class)
    fun readHeaderHex(file: File): String? = when {
        !file.exists() -> null
        else -> run {
            val buffer = ByteArray(4)
            // A file shorter than four bytes fills only part of the buffer, and the remaining
            // bytes stay zero.
            FileInputStream(file).use { it.read(buffer) }
            HexKt.bytesToHex(buffer)
        }
    }


    /**
     * Gives false for null, missing or zero-length files.
     */
    fun isNonEmptyFile(file: File?): Boolean = file != null && file.exists() && file.length() > 0

    fun isNonEmptyFilePath(filePath: String?): Boolean = isNonEmptyFile(toFileOrNull(filePath))


    /**
     * Gives 0 for directories as well as for missing paths.
     */
    fun fileSize(file: File): Long = if (!file.exists() || !file.isFile) 0 else file.length()


    fun isRegularFile(file: File?) = file != null && file.exists() && file.isFile

    @Throws(IOException::class)
    fun getMetaData(file: File): FileMetaData = when (val headerHex = readHeaderHex(file)) {
        null ->
            FileMetaData.UNKNOWN
        else ->
            when (headerHex.isNotEmpty()) {
                true -> FileMetaData.fromHeaderHex(headerHex)
                else -> FileMetaData.UNKNOWN
            }
    }

    fun formatMillis(millis: Long, format: DateFormat): String = format.format(Date(millis))


}
