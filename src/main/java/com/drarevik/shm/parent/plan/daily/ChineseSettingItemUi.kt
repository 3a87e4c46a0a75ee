/*
 * Immutable display data for one toggleable setting row with its toggle callback.
 */
package com.drarevik.shm.parent.plan.daily

internal data class ChineseSettingItemUi(
    val title: String,
    val description: String,
    val isEnabled: Boolean,
    val toggleCallback: () -> Unit,
)
