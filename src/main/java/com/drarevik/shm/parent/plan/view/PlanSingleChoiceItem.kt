/*
 * Pairs a typed value with its display label, optional trailing text and a recommended flag.
 */
package com.drarevik.shm.parent.plan.view

import com.tortetra.base.model.BaseBean

data class PlanSingleChoiceItem<T>(
  val value: T,
  val label: String,
  val trailingLabel: String? = null,
  val recommended: Boolean = false
) : BaseBean()
