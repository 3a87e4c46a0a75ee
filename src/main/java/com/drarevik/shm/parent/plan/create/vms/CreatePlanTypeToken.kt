/*
 * Sends the result of a plan preview POST back to the create view model as a Step2Preview result
 * carrying the request's id. A missing body or a network failure arrives as null JSON, and
 * submitResult replaces that with an empty default.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequest
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequestType

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PreviewCallback(
    path: String,
    disposable: Boolean,
    showError: Boolean,
    private val viewModel: ErrAndWeaksPlanCreateViewModel,
    private val request: ShareUiPlanCreateRequest,
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.Step2Preview,
            requestId = request.requestId,
            jsonString = response.body()?.string(),
            success = response.isSuccessful,
        )
    }

    /**
     * No response reached this call, so the controller gets success = false and the default
     * preview JSON.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.Step2Preview,
            requestId = request.requestId,
            jsonString = null,
            success = false,
        )
    }
}
