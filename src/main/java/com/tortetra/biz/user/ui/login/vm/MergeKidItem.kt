/*
 * Immutable row holding an id, item type, optional text and optional ChildBean, each exposed
 * through a getter.
 */
package com.tortetra.biz.user.ui.login.vm

import com.tortetra.biz.user.model.ChildBean

data class MergeKidItem(
    val id: Int,
    val itemType: Int,
    val content: String?,
    val kid: ChildBean?
) {
    fun getIdValue() = id

    fun getItemTypeValue() = itemType

    fun getContentValue() = content

    fun getKidValue() = kid
}
