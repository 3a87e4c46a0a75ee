/*
 * Turns a per-item content-type function into a lookup by index over the captured list.
 */
package com.drarevik.shm.parent.plan.special

class ReviewPlanDetailContentTypeLookup(
	private val contentType: (PlanDetailItemData) -> Any?,
	private val list: List<PlanDetailItemData>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(list[index])
	}
}
