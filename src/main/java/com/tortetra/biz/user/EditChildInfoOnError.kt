/*
 * Error handler that cancels the request registered under path and ignores the throwable.
 */
package com.tortetra.biz.user

import com.tortetra.network.util.RetrofitUtil

private class EditChildInfoOnError(private val path: String) : (Throwable?) -> Unit {

    override fun invoke(it: Throwable?) {
        RetrofitUtil.cancel(path)
    }
}
