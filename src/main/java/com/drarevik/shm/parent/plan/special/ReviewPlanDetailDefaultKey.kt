/*
 * A key function that returns null for any item, including a null item.
 */
package com.drarevik.shm.parent.plan.special

object ReviewPlanDetailDefaultKey : (PlanDetailItemData?) -> Nothing?
{
	override fun invoke(item: PlanDetailItemData?): Nothing? = null
}
