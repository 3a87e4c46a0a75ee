/*
 * Pairs a list of ReviewQuestionBean with its PlanDetailItemType.
 */
package com.drarevik.shm.parent.plan.special

import com.tortetra.base.model.BaseBean

data class PlanDetailItemData(
  val data: List<ReviewQuestionBean>,
  val type: PlanDetailItemType
) : BaseBean()
