/*
 * Measures and clears three cache locations: the internal cache, the external cache, and a
 * questionsCache folder under external files, or under internal files when external storage is
 * unavailable. Both public suspend functions switch to the IO dispatcher and walk the same
 * directory list, skipping a null external cache, so the reported size and the clearing cover the
 * same places.
 */
package com.tortetra.common.util

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CacheManager {
    
    /**
     * 删除目录下所有文件，返回目录是否仍存在
     */
    private fun deleteRecursively(dir: File): Boolean {
        // Children are deleted depth-first, so each subdirectory is empty before its own delete()
        // runs; the directory passed in is never deleted, so empty cache folders stay in place.
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                deleteRecursively(file)
            }
            file.delete()
        }
        return dir.exists()
    }

    /**
     * 清理所有缓存
     * 1. 清空应用内部缓存目录
     * 2. 清空应用外部缓存目录
     * 3. 清空题目缓存目录
     */
    suspend fun clearAllCache(context: Context) {
        withContext(Dispatchers.IO) {
            val cacheDirs = listOf(
                context.cacheDir,
                context.externalCacheDir,
                questionsCacheDir(context)
            )
            
            cacheDirs.forEach { dir ->
                if (dir != null) {
                    deleteRecursively(dir)
                }
            }
        }
    }

    /**
     * 计算目录大小，递归计算
     */
    private fun computeDirectorySize(dir: File): Long {
        var size = 0L
        // listFiles() returns null for a missing or unreadable directory, which then counts as 0
        // bytes; for example, files of 10 and 20 bytes plus a subfolder holding 5 bytes give 35.
        dir.listFiles()?.forEach { file ->
            if(file.isDirectory){
                size += computeDirectorySize(file)
            } else {
                size += file.length()
            }
        }
        return size
    }

    /**
     * 计算缓存总大小
     * @return 缓存总大小（字节）
     */
    suspend fun getTotalCacheSize(context: Context): Long {
        return withContext(Dispatchers.IO) {
            var totalSize = 0L
            
            val cacheDirs = listOf(
                context.cacheDir,
                context.externalCacheDir,
                questionsCacheDir(context)
            )
            
            cacheDirs.forEach { dir ->
                if (dir != null) {
                    totalSize += computeDirectorySize(dir)
                }
            }
            
            Logger.error("CacheManager", "----------getTotalCacheSize: $totalSize")
            totalSize
        }
    }

    /**
     * 题目缓存目录
     */
    private fun questionsCacheDir(context: Context): File {
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        return File(baseDir, "questionsCache")
    }
}
