/*
 * Holds one plan-detail section as kotlinx-serializable data: sub-type labels, a title, two counts
 * and two lists of the same row type.
 */
package com.tortetra.zalretia.plandetail

import kotlinx.serialization.Serializable

/**
 * Null defaults on every property let decoding succeed when any key is missing.
 */
@Serializable
data class ShareUiErrOrWeaksPlanDetailFocusSection(
    val subType: String? = null,
    val subTypeName: String? = null,
    val title: String? = null,
    val count: Int? = null,
    val mistakeCount: Int? = null,
    val rows: List<ShareUiErrOrWeaksPlanDetailFocusRow>? = null,
    val mistakes: List<ShareUiErrOrWeaksPlanDetailFocusRow>? = null
)
