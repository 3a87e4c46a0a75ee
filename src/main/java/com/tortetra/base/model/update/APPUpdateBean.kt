/*
 * Carries app update details: version code and name, download address, status, change notes and
 * upload time.
 */
package com.tortetra.base.model.update

import com.tortetra.base.model.BaseBean

/**
 * Only versionCode is required; strings default to empty and updateStatus to 1.
 */
data class APPUpdateBean(
    val versionCode: Int,
    val versionName: String? = "",
    val downloadUrl: String? = "",
    val updateStatus: Int = 1,
    val modifyContent: String? = "",
    val uploadTime: String? = ""
) : BaseBean(){}
