/*
 * Holds an action outcome: a success flag and an optional error message.
 */
package com.tortetra.zalretia.base

data class ShareUiActionOnlyResult(
    val isSuccess: Boolean,
    val errorMessage: String? = null,
)
