/*
 * Maps an index to a key computed from both that index and its list item.
 */
package com.drarevik.shm.parent.plan.special

class ReviewPlanEnglishErrWordsKeyLookup(
	private val key: ((index: Int, item: ReviewQuestionBean) -> Any),
	private val list: List<ReviewQuestionBean>
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(index, list[index])
	}
}
