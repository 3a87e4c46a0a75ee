/*
 * Returns null for each index, but an out-of-range index still throws.
 */
package com.drarevik.shm.parent.plan.special

class ReviewPlanEnglishErrWordsNullType(
	private val list: List<ReviewQuestionBean>
) : (Int) -> Any? {
	override fun invoke(index: Int): Nothing? {
		list[index]
		return null
	}
}
