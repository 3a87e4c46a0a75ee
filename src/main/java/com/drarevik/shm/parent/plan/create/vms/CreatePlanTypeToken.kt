package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequest
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequestType

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each callback returns the raw body under a fixed request type and the originating request's id,
 * so the controller can match the answer to the request it issued.
 */
internal class TextbookOptionsCallback(
    path: String,
    disposable: Boolean,
    showError: Boolean,
    private val viewModel: ErrAndWeaksPlanCreateViewModel,
    private val request: ShareUiPlanCreateRequest,
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Retrofit leaves body() null for non-2xx responses. An error status therefore arrives as
        // null JSON with success false, and the view model substitutes the default body. string()
        // reads the whole body once.
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.TextbookOptions,
            requestId = request.requestId,
            jsonString = response.body()?.string(),
            success = response.isSuccessful,
        )
    }

    /**
     * A transport failure carries no body. The null is replaced by the default for this request
     * type before it reaches the controller.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.TextbookOptions,
            requestId = request.requestId,
            jsonString = null,
            success = false,
        )
    }
}

internal class KnowledgeOptionsCallback(
    path: String,
    disposable: Boolean,
    showError: Boolean,
    private val viewModel: ErrAndWeaksPlanCreateViewModel,
    private val request: ShareUiPlanCreateRequest,
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.Step1KnowledgeOptions,
            requestId = request.requestId,
            jsonString = response.body()?.string(),
            success = response.isSuccessful,
        )
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.Step1KnowledgeOptions,
            requestId = request.requestId,
            jsonString = null,
            success = false,
        )
    }
}

internal class WrongCountOptionsCallback(
    path: String,
    disposable: Boolean,
    showError: Boolean,
    private val viewModel: ErrAndWeaksPlanCreateViewModel,
    private val request: ShareUiPlanCreateRequest,
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.Step1WrongCountOptions,
            requestId = request.requestId,
            jsonString = response.body()?.string(),
            success = response.isSuccessful,
        )
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.Step1WrongCountOptions,
            requestId = request.requestId,
            jsonString = null,
            success = false,
        )
    }
}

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

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        viewModel.submitResult(
            requestType = ShareUiPlanCreateRequestType.Step2Preview,
            requestId = request.requestId,
            jsonString = null,
            success = false,
        )
    }
}

// The plan creation result is kept pending until the view model flushes it
internal class CreatePlanCallback(
    path: String,
    disposable: Boolean,
    showError: Boolean,
    private val viewModel: ErrAndWeaksPlanCreateViewModel,
    private val request: ShareUiPlanCreateRequest,
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Stored rather than submitted, overwriting any earlier pending result. The controller
        // sees it only when the view model calls flushPendingResult.
        viewModel.pendingResult = PendingCreateResult(
            requestType = ShareUiPlanCreateRequestType.CreatePlan,
            requestId = request.requestId,
            jsonString = response.body()?.string(),
            success = response.isSuccessful,
        )
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // A failed call is held the same way, so the failure also waits for the flush before the
        // controller learns of it.
        viewModel.pendingResult = PendingCreateResult(
            requestType = ShareUiPlanCreateRequestType.CreatePlan,
            requestId = request.requestId,
            jsonString = null,
            success = false,
        )
    }
}
