/*
 * Reports system and external storage paths, external storage capacity and free space, and the
 * size in megabytes of the app's external cache and questionsCache directories, and empties
 * directory trees. Functions that touch external storage first call isExternalStorageMounted and
 * return "" or -1 when it is false. The size readers resolve a path first. getDirectorySize then
 * recurses through subdirectories and sums getFileSize for each file. Any exception is logged and
 * counted as zero bytes.
 */
package com.tortetra.common.util

import android.os.Environment
import android.os.StatFs
import com.tortetra.common.extension.getAppContext
import java.io.File
import java.io.FileInputStream

fun getRootDirectoryPath(): String {
    val rootDir = Environment.getRootDirectory()
    return rootDir.path
}

fun getDataDirectoryPath(): String {
    val dataDir = Environment.getDataDirectory()
    return dataDir.path
}


fun isExternalStorageMounted(): Boolean {
    return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}

fun getExternalStoragePath(): String {
    return if (isExternalStorageMounted()) {
        val path = Environment.getExternalStorageDirectory()
        path.absolutePath
    } else {
        ""
    }

}


fun getDownloadCacheDirectoryPath(): String {
    val dateDownloadCache = Environment.getDownloadCacheDirectory()
    return dateDownloadCache.path
}

/**
 * Capacity is block size times block count from StatFs, so 4096-byte blocks times 1,000,000 blocks
 * gives 4,096,000,000 bytes.
 */
fun getExternalStorageTotalSize(): Long {
    return if (isExternalStorageMounted()) {
        val path = Environment.getExternalStorageDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSizeLong
        val blockCount = stat.blockCountLong
        blockSize * blockCount
    } else -1


}


/**
 * Works like the total, but multiplies by the blocks currently available instead of all blocks.
 */
fun getExternalStorageAvailableSize(): Long {
    return if (isExternalStorageMounted()) {
        val path = Environment.getExternalStorageDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSizeLong
        val blockCount = stat.availableBlocksLong
        blockSize * blockCount
    } else -1

}

fun getExternalFilesPath(childPath: String): String? {
    return getAppContext().getExternalFilesDir(childPath)?.path
}
fun getExternalCachePath(): String? {
    return getAppContext().externalCacheDir?.path
}

/**
 * Bytes are divided by 1,048,576 and passed to roundToTwoDecimals, so 5,242,880 bytes becomes 5.0.
 */
fun getExternalCacheSize(): Float {
    // A null cache path returns 0 before any file work.
    val dir = File(getExternalCachePath() ?: return 0f)
    var size: Long
    size = try {
        if (dir.isDirectory) {
            getDirectorySize(dir)
        } else {
            getFileSize(dir)
        }
    } catch (e: Exception) {
        Logger.logException(e)
        0L
    }
    // Size in MB
    return roundToTwoDecimals(size / (1024f * 1024f))
}

fun getQuestionsCachePath(): String {
    // Uses the app-specific external files directory and falls back to internal filesDir when that
    // is null, so a path is always returned.
    val dir = getAppContext().getExternalFilesDir(null) ?: getAppContext().filesDir
    return File(dir, "questionsCache").absolutePath
}

fun getQuestionsCacheSize(): Float {
    val dir = File(getQuestionsCachePath())
    var size: Long
    size = try {
        if (dir.isDirectory) {
            getDirectorySize(dir)
        } else {
            // A missing path gives 0 without reaching getFileSize, so nothing is created here.
            if (dir.exists()) getFileSize(dir) else 0L
        }
    } catch (e: Exception) {
        Logger.logException(e)
        0L
    }

    // Size in MB
    return roundToTwoDecimals(size / (1024f * 1024f))

}

/**
 * Sums sizes depth-first, and each nested call logs its own subtotal.
 */
fun getDirectorySize(f: File): Long {
    var size: Long = 0
    val files = f.listFiles()
    for (i in files.indices) {
        size += if (files[i].isDirectory) {
            getDirectorySize(files[i])
        } else {
            getFileSize(files[i])
        }
    }
    Logger.error("-----", "---------------getFileSizes: $size")
    return size
}

fun getFileSize(file: File): Long {
    var size: Long = 0
    if (file.exists()) {
        val fis: FileInputStream
        fis = FileInputStream(file)
        // The size is the stream's available() count, and use closes the stream even on error.
        size = fis.use { it.available().toLong() }
    } else {
        // A missing file is created empty and reported as 0 bytes.
        file.createNewFile()
    }
    return size
}

/**
 * Deletes files at every depth but keeps the directories themselves, and ignores delete failures.
 */
fun clearDirectory(dir: File?) {
    if (dir == null || !dir.exists() || !dir.isDirectory) {
        return
    }
    val files = dir.listFiles()
    if (files == null || files.isEmpty()) return
    for (f in files) {
        if (f.isFile) {
            f.delete()
        } else if (f.isDirectory) {
            clearDirectory(f)
        }
    }
}
