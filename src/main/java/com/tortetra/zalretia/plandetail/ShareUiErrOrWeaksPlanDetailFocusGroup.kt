/*
 * Holds one focus group of a plan detail as a serializable record, with direct rows in items and
 * mistakes and nested sections in sections and subGroups.
 */
package com.tortetra.zalretia.plandetail

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so kotlinx.serialization can decode input that leaves out any
 * key.
 */
@Serializable
data class ShareUiErrOrWeaksPlanDetailFocusGroup(
    val groupId: Int? = null,
    val groupCode: String? = null,
    val groupName: String? = null,
    val total: Int? = null,
    val title: String? = null,
    val count: Int? = null,
    val mistakeCount: Int? = null,
    val hint: String? = null,
    // 直接条目
    val items: List<ShareUiErrOrWeaksPlanDetailFocusRow>? = null,
    val mistakes: List<ShareUiErrOrWeaksPlanDetailFocusRow>? = null,
    // 子组
    val sections: List<ShareUiErrOrWeaksPlanDetailFocusSection>? = null,
    val subGroups: List<ShareUiErrOrWeaksPlanDetailFocusSection>? = null
)
