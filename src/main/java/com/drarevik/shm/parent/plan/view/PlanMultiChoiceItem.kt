/*
 * One option: a typed value, its shown label, and a recommended flag that defaults to false.
 */
package com.drarevik.shm.parent.plan.view

import com.tortetra.base.model.BaseBean

data class PlanMultiChoiceItem<T>(
    val value: T,
    val label: String,
    val recommended: Boolean = false
) : BaseBean()
