package com.drarevik.shm.parent.ui.settings.about

import com.tortetra.base.model.BaseBean

/**
 * @Description : APP更新信息
 */
data class AppUpdateBean(
    val hasUpdate: Boolean?,
    val updateRequired: Boolean?,
    val latestVersionCode: Int?,
    val latestVersionName: String?,
    val updateContent: String?, // 更新内容
    val downloadUrl: String?,
    val updateTitle: String?,// 更新弹框标题
    val updateMessage: String?,// 更新弹框信息
    val changelog: String?, // 更新日志
    val fileSize: Long?, // 文件大小 单位是字节
    val fileMd5: String?, // 文件MD5值
    val minOsVersion: String?, // 最小系统版本要求
    val releaseNotesUrl: String?, // 发布说明链接
    val rolloutPercentage: Int?, // 灰度发布百分比
) :BaseBean()
