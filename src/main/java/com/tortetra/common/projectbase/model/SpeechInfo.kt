/*
 * Immutable value holder for pid and qid, plus a speech URL and key that may each be null.
 */
package com.tortetra.common.projectbase.model

data class SpeechInfo(
        val pid: String,
        val qid: String,
        val speechUrl: String?,
        val speechKey: String?
)
