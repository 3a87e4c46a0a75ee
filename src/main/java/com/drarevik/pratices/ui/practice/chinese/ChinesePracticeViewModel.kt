package com.drarevik.pratices.ui.practice.chinese

/**
 * The value is in milliseconds: 1500 is 1.5 seconds.
 */
const val DELAY_MILLIS = 1500L
const val RESTART_DIALOG_TAG = "restart_dialog"
