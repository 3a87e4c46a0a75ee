/*
 * Holds one seek-bar tick as read-only fields; as a data class it gets value equality.
 */
package com.tortetra.base.views

import com.tortetra.base.model.BaseBean

data class CustomSeekBarPoint(
    /** 刻度的位置 */
    val position: Float,
    /** 刻度的值 */
    val value: Int,
    /** 刻度名称 */
    val pointName: String,
    /** 刻度是否可用 */
    val enabled: Boolean = true,
) : BaseBean()
