/*
 * Maps an index to its list item's key; an out-of-range index throws.
 */
package com.drarevik.shm.parent.plan.special

class ReviewPlanDetailKeyLookup(
	private val key: (PlanDetailItemData) -> Any,
	private val list: List<PlanDetailItemData>
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(list[index])
	}
}
