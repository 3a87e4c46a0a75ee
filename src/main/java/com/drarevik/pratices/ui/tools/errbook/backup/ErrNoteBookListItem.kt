/*
 * Describes one row of an expandable list: a row type, an optional payload, and expansion,
 * has-content and last-row flags that default to false.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class ErrNoteBookListItem(
    val type: ErrNoteBookListItemType, // 列表itemType
    val data: BaseBean? = null, // 列表item数据
    val isExpanded: Boolean = false, // 是否展开
    val hasData: Boolean = false, // 是否是有数据的item
    val isLast: Boolean = false, // 是否是最后一个item
) : BaseBean()
