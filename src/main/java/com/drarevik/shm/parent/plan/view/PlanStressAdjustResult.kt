/*
 * Carries a titled result with its color, an alarm flag and text, a styled description, a list of
 * PlanStressMetric entries, and a refreshing flag with its text.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString

import com.tortetra.base.model.BaseBean

data class PlanStressAdjustResult(
  val title: String,
  val titleColor: Color,
  val showAlarm: Boolean,
  val alarmText: String,
  val description: AnnotatedString,
  val metrics: List<PlanStressMetric>,
  val isRefreshing: Boolean,
  val refreshingText: String
) : BaseBean()
