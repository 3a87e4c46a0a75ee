/*
 * Nullable part names for a customised avatar: accessory, clothes, emoji, glasses, hair.
 */
package com.tortetra.biz.user

import com.tortetra.base.model.BaseBean

data class AvatarDIYData(
    val accessory: String?,
    val clothes: String?,
    val emoji: String?,
    val glasses: String?,
    val hair: String?,
) : BaseBean()
