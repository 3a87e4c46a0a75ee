/*
 * A function object taking a Throwable that cancels the Retrofit request registered under its tag,
 * matching a coroutine cancellation handler's shape.
 */
package com.tortetra.base.util

import com.tortetra.network.util.RetrofitUtil

private class ErrPracticeCancelHandler(
    private val tag: String
) : (Throwable) -> Unit {
    fun cancelRequest(throwable: Throwable) {
        RetrofitUtil.cancel(tag)
    }

    /**
     * The cause is passed along but not used, since cancellation depends only on the tag.
     */
    override fun invoke(cause: Throwable) {
        cancelRequest(cause)
    }
}
