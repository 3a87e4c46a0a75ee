package com.drarevik.shm.parent.ui.settings.feedback

/**
 * Compile-time constant, inlined at every use site.
 */
const val maxLength = 90

/**
 * 限制文件最大 16M
 */
const val maxUploadBytes = 16 * 1024 * 1024L
