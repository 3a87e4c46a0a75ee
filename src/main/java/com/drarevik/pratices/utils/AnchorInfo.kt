/*
 * Pairs an original pattern option with its pattern index and its index in the placed template.
 */
package com.drarevik.pratices.utils

import com.tortetra.common.projectbase.model.PRTextResultLineWordUnit

data class AnchorInfo(
    val patternOriginalOption: PRTextResultLineWordUnit,  // 项目学习单中的选项（原始选项）
    val patternIndex: Int,                       // 项目学习单中的选项索引
    val placedIndex: Int                           // 被定位模板中的选项索引
)
