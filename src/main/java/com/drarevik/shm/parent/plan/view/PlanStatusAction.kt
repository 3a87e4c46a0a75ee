/*
 * Holds a labelled value with its Compose color, plus an action's text and that action's
 * foreground and background colors.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.ui.graphics.Color

import com.tortetra.base.model.BaseBean

data class PlanStatusAction(
  val label: String,
  val value: String,
  val valueColor: Color,
  val actionText: String,
  val actionForegroundColor: Color,
  val actionBackgroundColor: Color
) : BaseBean()
