/*
 * StorageHelper reads device memory and storage figures and formats byte counts for display. Each
 * getter queries ActivityManager or StatFs afresh, keeps no cached state, and needs no call order.
 * Failures are caught, and the getter then returns 0 (or false for the low-memory check), so a
 * zero can mean either an empty reading or a failed one. External storage is only measured while
 * isExternalStorageMounted is true.
 */
package com.tortetra.apm

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.systemservice.systemService
import com.tortetra.common.util.Logger
import java.text.DecimalFormat

/**
 * 描述: 系统资源类
 */

object StorageHelper {

    var TAG = "StorageHelperTAG"

    /**
     * 判断SD卡是否可用.
     *
     * @return sdcard可用(true)不可用(false)
     */
    val isExternalStorageMounted: Boolean
        get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /**
     * 格式化容量显示，单位有：KB、MB、GB，不足1KB时显示0.00。
     *
     * @param size the size
     * @return 格式化后的存储空间
     */
    fun formatSize(size: Long): String? {
        var unitSize = 0f
        var unit = ""
        // Sizes under 1024 keep unitSize 0 and an empty unit, so 500 gives "0.00". Otherwise the
        // value is divided by 1024 per step: 1572864 gives 1536 KB, then 1.5, so the result is
        // "1.50MB".
        if (size >= 1024) {
            // Integer division runs before the float conversion, so the fraction of a kilobyte is
            // lost; 1536 bytes becomes 1.0 and formats as "1.00KB".
            unitSize = (size / 1024).toFloat()
            unit = "KB"
            if (unitSize >= 1024) {
                unitSize /= 1024
                unit = "MB"
                if (unitSize >= 1024) {
                    unitSize /= 1024
                    unit = "GB"
                }
            }
        }
        // 保留两位小数
        val bcd = DecimalFormat("#0.00")
        bcd.groupingSize = 3
        return bcd.format(unitSize) + unit
    }

    /**
     * app 内存获得
     *
     * @return 当前进程的PSS内存（字节）
     */
    fun getProcessPssBytes(): Long {
        try {
            val mem = (systemService("activity") as ActivityManager)
                .getProcessMemoryInfo(intArrayOf(android.os.Process.myPid()))
            // The array holds the single pid passed in, so index 0 is this process. totalPss is in
            // kilobytes; the 1024L multiplier makes it bytes and keeps the product in Long range.
            return mem[0].totalPss * 1024L // 注意单位
        } catch (e: Exception) {
            // Any failure is logged and falls through to 0 rather than being thrown to the caller.
            Logger.logException(e)
        }

        return 0L
    }

    // 获得可用运行内存信息
    fun getAvailableMemory(): Long {
        var availableMemory: Long = 0
        try {
            val activityManager =
                getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // availMem is in bytes; if the service lookup fails, the exception is swallowed and 0
            // is returned.
            availableMemory = memoryInfo.availMem
        } catch (e: Exception) {
        }

        return availableMemory
    }

    // 获得可用外部存储大小
    fun getExternalAvailableSize(): Long {
        var externalAvailableSize: Long = 0
        try {
            // When storage is not mounted, 0 is returned, the same value as a full volume.
            if (isExternalStorageMounted) {
                val externalRootDirectory = Environment.getExternalStorageDirectory()
                val externalStatFs = StatFs(externalRootDirectory.path)
                val externalBlockSize: Long = externalStatFs.blockSizeLong
                val externalAvailableBlocks: Long = externalStatFs.availableBlocksLong
                // Free space is the number of blocks available to the app times the block size,
                // both as Long, so large volumes do not overflow.
                externalAvailableSize = externalAvailableBlocks * externalBlockSize
            }
        } catch (e: Exception) {
        }

        return externalAvailableSize
    }

    // 获得可用内部存储大小
    fun getDataAvailableSize(): Long {
        var dataAvailableSize: Long = 0
        try {
            // Environment.getDataDirectory() is the internal data partition, separate from the
            // external storage measured above.
            val dataRootDirectory = Environment.getDataDirectory()
            val dataStatFs = StatFs(dataRootDirectory.path)
            val dataBlockSize: Long = dataStatFs.blockSizeLong
            val dataAvailableBlocks: Long = dataStatFs.availableBlocksLong
            dataAvailableSize = dataAvailableBlocks * dataBlockSize
        } catch (e: Exception) {
        }

        return dataAvailableSize
    }

    // 获得外部存储总大小
    fun getExternalTotalSize(): Long {
        var externalTotalSize: Long = 0
        try {
            if (isExternalStorageMounted) {
                val externalRootDirectory = Environment.getExternalStorageDirectory()
                val externalStatFs = StatFs(externalRootDirectory.path)
                val externalBlockSize: Long = externalStatFs.blockSizeLong
                // blockCountLong counts every block on the volume, not only the free ones, giving
                // capacity rather than free space.
                val externalTotalBlocks: Long = externalStatFs.blockCountLong
                externalTotalSize = externalTotalBlocks * externalBlockSize
            }
        } catch (e: Exception) {
        }

        return externalTotalSize
    }

    // 获得内部存储总大小
    fun getDataTotalSize(): Long {
        var dataTotalSize: Long = 0
        try {
            val dataRootDirectory = Environment.getDataDirectory()
            val dataStatFs = StatFs(dataRootDirectory.path)
            val dataBlockSize: Long = dataStatFs.blockSizeLong
            val dataTotalBlocks: Long = dataStatFs.blockCountLong
            dataTotalSize = dataTotalBlocks * dataBlockSize
        } catch (e: Exception) {
        }

        return dataTotalSize
    }

    // 获得总运行内存大小
    fun getTotalMemory(): Long {
        var totalMemorySize: Long = 0
        try {
            val activityManager =
                getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // totalMem is the device's total RAM in bytes, read from the same MemoryInfo query
            // used for free memory.
            totalMemorySize = memoryInfo.totalMem
        } catch (e: Exception) {
        }

        return totalMemorySize
    }

    // 获得是否达到系统低内存阈值
    fun isLowMemory(): Boolean {
        try {
            val activityManager =
                getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // lowMemory is the system's flag that available memory has reached its low-memory
            // threshold; a failed query reports false.
            return memoryInfo.lowMemory
        } catch (e: Exception) {
            return false
        }

    }
}
