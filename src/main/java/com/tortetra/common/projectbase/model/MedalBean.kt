/*
 * Badge record where only badgeId is non-null; every other field may be null.
 */
package com.tortetra.common.projectbase.model

data class MedalBean(
    val badgeId: Int,
    val badgeName: String?,
    val rule: String?,
    val message: String?,
    val badgeIconUrl: String?,
    val awardedDate: String?,
    val awarded: Int?
)
