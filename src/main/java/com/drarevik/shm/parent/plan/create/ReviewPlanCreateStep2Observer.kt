/*
 * Fetches book info, passing false, and recalculates the question count only if the fetch
 * succeeded.
 */
package com.drarevik.shm.parent.plan.create

import com.drarevik.shm.parent.plan.create.vms.ReviewPlanCreateViewModel

internal suspend fun observeBookInfo(viewModel: ReviewPlanCreateViewModel) {
    val success = viewModel.fetchBookInfo(false)
    if (success) viewModel.recalculateQuestionCount()
}
