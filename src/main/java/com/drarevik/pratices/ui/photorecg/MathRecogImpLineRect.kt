/*
 * Rectangle kept as two integer corner points, left-up and right-down, each split into x and y.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class MathRecogImpLineRect(
    val left_up_point_x: Int,
    val left_up_point_y: Int,
    val right_down_point_x: Int,
    val right_down_point_y: Int
) : BaseBean()
