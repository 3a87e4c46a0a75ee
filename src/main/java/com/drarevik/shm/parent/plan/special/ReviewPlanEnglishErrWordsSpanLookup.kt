/*
 * Turns a span function that takes the index and the item into a span lookup by index, passing the
 * grid's span scope through as its receiver.
 */
package com.drarevik.shm.parent.plan.special

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ReviewPlanEnglishErrWordsSpanLookup(
	private val span: (LazyGridItemSpanScope.(index: Int, item: ReviewQuestionBean) -> GridItemSpan),
	private val list: List<ReviewQuestionBean>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
		return span(scope, index, list[index])
	}
}
