/*
 * Pairs a styled AnnotatedString value with a plain text label.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.ui.text.AnnotatedString

import com.tortetra.base.model.BaseBean

data class PlanStressMetric(
  val value: AnnotatedString,
  val label: String
) : BaseBean()
