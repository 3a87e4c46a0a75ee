package com.tortetra.base.util

import com.tortetra.network.util.RetrofitUtil

/**
 * Error handler Function1.
 * Calls RetrofitUtil.cancel(tag) for the request registered under the given tag.
 */
internal class PlanQuestionsErrorHandler(private val tag: String) : (Throwable) -> Unit {

    /**
     * Cancels the request under tag, whatever the Throwable passed in.
     */
    override fun invoke(t: Throwable) {
        RetrofitUtil.cancel(tag)
    }
}
