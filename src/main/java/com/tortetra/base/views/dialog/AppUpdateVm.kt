/*
 * Downloads an update APK into a cache folder, exposes progress, downloading and
 * install-permission flags as Compose state, and then hands the file to the system package
 * installer. startUpdate reuses an already downloaded file, or else calls downloadFile.
 * downloadFile empties the folder, creates the target file and posts each RetrofitUtil.download
 * callback to the main thread. On success it records apkPath and calls installApk, which either
 * opens the installer or sets needInstallPermission and opens the permission settings.
 * downloadTaskId is bumped on each start, cancel, success and failure, so callbacks from a
 * superseded download are dropped.
 */
package com.tortetra.base.views.dialog

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.util.getExternalCachePath
import com.tortetra.network.model.NetWorkFileDownLoadStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.widget.showSnackBar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateVm : ViewModel() {

    //下载进度
    private val progress: MutableState<Float> = mutableStateOf(0f)

    fun getProgress() = progress.value

    fun setProgress(value: Float) {
        progress.value = value
    }

    //是否下载中
    private val downloading: MutableState<Boolean> = mutableStateOf(false)

    fun isDownloading() = downloading.value

    fun setDownloading(value: Boolean) {
        downloading.value = value
    }

    //是否需要跳转系统权限安装 APK
    private val needInstallPermission: MutableState<Boolean> = mutableStateOf(false)

    fun isNeedInstallPermission() = needInstallPermission.value

    fun setNeedInstallPermission(value: Boolean) {
        needInstallPermission.value = value
    }

    //当前下载地址
    private var currentUrl: String? = null

    //当前下载任务ID(避免旧任务更新新的下载状态)
    private var downloadTaskId: Long = 0

    //当前已下载APK
    private var apkPath: String? = null

    //APK 缓存目录(外部缓存/内部缓存)
    private val cacheDir: String by lazy {
        val externalCacheDir = getExternalCachePath()
        // The internal cache is used when getExternalCachePath returns null, and the folder is
        // created once, on first access to cacheDir.
        val dirPath = "${externalCacheDir ?: getAppContext().cacheDir.path}/update_apks"
        val dir = File(dirPath)
        if (!dir.exists())
            dir.mkdirs()
        dirPath
    }

    /**
     * APK 是否已在本地
     */
    fun getApkFile(): File? {
        val path = apkPath ?: return null
        val file = File(path)
        // A zero-length file counts as absent, so an empty file made by createNewFile never
        // reaches the installer.
        return if (file.exists() && file.length() > 0) file else null
    }

    /**
     * 目录中是否存在该文件
     */
    fun hasFile(dir: File, fileName: String) = File(dir, fileName).exists()

    /**
     * 是否有安装 APK 的权限
     */
    fun canInstallApks(): Boolean {
        // Before Android 8.0 there is no per-app install permission to check, so this is true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                getAppContext().packageManager.canRequestPackageInstalls()
    }

    /**
     * 取消下载
     */
    fun cancelDownload(url: String) {
        if (url.isNotBlank())
            RetrofitUtil.cancel(url)
        currentUrl = null
        downloading.value = false
        needInstallPermission.value = false
        progress.value = 0f
        // After the bump, callbacks still arriving for the old task fail the taskId check in
        // downloadFile and are ignored.
        downloadTaskId++
    }

    /**
     * 启动 APK 下载
     */
    fun downloadFile(url: String) {
        if (url.isBlank()) {
            showSnackBar("下载地址为空")
            return
        }

        // The captured taskId ties every callback to this call; for example, a later cancel moves
        // the counter from 3 to 4, so callbacks carrying 3 stop updating state.
        downloadTaskId++
        val taskId = downloadTaskId

        downloading.value = true
        progress.value = 0f
        currentUrl = url

        viewModelScope.launch {
            val file = withContext(Dispatchers.IO) {
                File(cacheDir).apply {
                    if (!exists())
                        mkdirs()
                    // Every earlier file is deleted first, so the folder holds at most the one APK
                    // being downloaded.
                    listFiles()?.forEach { it.deleteRecursively() }
                }
                File(cacheDir, "shengMaUpdate.apk").apply { createNewFile() }
            }

            RetrofitUtil.download(
                url = url,
                path = file.absolutePath
            ) { data ->
                viewModelScope.launch(Dispatchers.Main) {
                    // Both the URL and the id must still match, because a cancel clears currentUrl
                    // and a new download replaces it.
                    if (currentUrl != url || downloadTaskId != taskId)
                        return@launch

                    when (data.networkFileStatus) {
                        NetWorkFileDownLoadStatus.DownLoading -> {
                            // progress is treated as a percentage, so 45 becomes 0.45, and any
                            // value above 100 is capped at 1.
                            val progressValue = data.progress / 100f
                            progress.value = minOf(progressValue, 1.0f)
                        }

                        NetWorkFileDownLoadStatus.DownLoadSuccess -> {
                            progress.value = 1f
                            currentUrl = null
                            downloading.value = false
                            // The id is bumped here too, so any callback that arrives after
                            // success cannot overwrite the finished state.
                            downloadTaskId++
                            apkPath = file.absolutePath
                            // This call keeps the default, so if permission is missing the
                            // settings screen opens automatically.
                            installApk()
                        }

                        NetWorkFileDownLoadStatus.DownLoadFailure -> {
                            currentUrl = null
                            downloading.value = false
                            progress.value = 0f
                            downloadTaskId++
                            showSnackBar("下载失败")
                        }

                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * 更新入口：
     * - 没缓存 APK：开始下载
     * - 有缓存 APK：直接调用安装
     */
    fun startUpdate(url: String) {
        // A usable file from an earlier download is installed directly, with no new network
        // request.
        if (getApkFile() != null) {
            installApk()
        } else {
            downloadFile(url)
        }
    }

    /**
     * 下载完成后调用安装
     * Android 8.0+ 未授权时，系统会跳转系统界面由用户授权
     */
    private fun installApk(openPermissionSettings: Boolean = true) {
        val file = getApkFile()
        if (file == null) {
            apkPath = null
            needInstallPermission.value = false
            return
        }

        if (canInstallApks()) {
            needInstallPermission.value = false
            openApkInstaller(file)
            return
        }

        // The flag stays set so the UI can call installApkWithoutSettings after the user returns
        // from settings.
        needInstallPermission.value = true
        if (openPermissionSettings)
            openInstallPermissionSettings()
    }

    /**
     * 安装 APK，但不打开权限设置
     */
    fun installApkWithoutSettings() {
        installApk(openPermissionSettings = false)
    }

    /**
     * 打开安装 APK 权限设置
     */
    fun openInstallPermissionSettings() {
        // On Android 8.0 and later this opens the unknown-sources page for this package; older
        // versions get the general security settings. NEW_TASK is needed because the activity is
        // started from the application context.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                "package:${getAppContext().packageName}".toUri()
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            getAppContext().startActivity(intent)
        } catch (_: Exception) {
            showSnackBar("无法打开安装权限设置")
        }
    }

    /**
     * APK 安装最后一步
     */
    private fun openApkInstaller(file: File) {
        // The file is shared as a content URI built from the package name plus ".fileprovider",
        // and the read grant lets the installer open it.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                FileProvider.getUriForFile(
                    getAppContext(),
                    "${getAppContext().applicationContext.packageName}.fileprovider",
                    file
                ),
                "application/vnd.android.package-archive"
            )
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply {
                putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true)
            }

        try {
            // A failure to start the installer, for example when no activity handles the intent,
            // only shows a snack bar.
            getAppContext().startActivity(intent)
        } catch (_: Exception) {
            showSnackBar("无法打开安装程序")
        }
    }
}
