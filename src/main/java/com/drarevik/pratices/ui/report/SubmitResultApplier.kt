package com.drarevik.pratices.ui.report

import com.tortetra.network.model.NetWorkResponse

/**
 * Deferred action. Invoking it passes the response data and the manual flag to
 * continueSuccessfulSubmission.
 */
internal class SubmitResultApplier(
    private val model: PracticeReportViewModel,
    private val response: NetWorkResponse<ResultResp>,
    private val manual: Boolean
) : () -> Unit {
    fun applyResult() {
        model.continueSuccessfulSubmission(response.data, manual)
    }

    override fun invoke() {
        applyResult()
    }
}
