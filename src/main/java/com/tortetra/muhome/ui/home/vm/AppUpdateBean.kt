package com.tortetra.muhome.ui.home.vm

/**
 * The answer of api/app/v1/update/check: whether a newer version exists, whether the home page
 * shows it, whether it must be installed, its download address and its notes.
 */
data class AppUpdateBean(
    val hasUpdate: Boolean? = false,
    val homePopup: Boolean? = false,
    val updateRequired: Boolean? = false,
    val downloadUrl: String? = null,
    val updateMessage: String? = null,
)
