/*
 * Bridges a web page's request for plan data to the review plan view model. When the plan detail
 * is loaded, it sends the current week's rate under the key "planData" to a JavaScript callback.
 * If the detail is not loaded yet, it keeps the callback name and raises a flag instead.
 */
package com.drarevik.shm.parent.plan.special

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.tortetra.base.views.webview.ICustomJsActions
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class JsActions(
    private val vm: ReviewPlanDetailViewModel,
    private val scope: CoroutineScope,

    private val isNeedJsCall: MutableState<Boolean>,
    private val pendingData: MutableState<String?>,

    private val webViewViewModel: WebViewViewModel,
) : ICustomJsActions {

    override fun getPlanData(data: String) {
        Logger.debug("ReviewPlanRateCard", "getPlanChartData: $data")
        // If the plan detail is still null, nothing is sent: isNeedJsCall becomes true and
        // pendingData keeps the callback name, both held in states shared with whoever created
        // this object.
        if (vm.planDetail.value != null) {
            scope.launch {
                // 获取周数据
                val tmpData = mapOf(
                    "planData" to vm.planDetail.value?.currentWeekRate
                )
                Logger.error("----", "--------:::$data(${Gson().toJson(tmpData)});")
                // data is used as the function name, so for data "cb" the page runs cb({...}); and
                // no result callback is passed.
                webViewViewModel.webView.evaluateJavascript("$data(${Gson().toJson(tmpData)});", null)
                isNeedJsCall.value = false
            }
        } else {
            isNeedJsCall.value = true
            pendingData.value = data
        }
    }
}
