/*
 * Handles calls that the home page's web content makes through the JS bridge. setReportPageHeight
 * accepts a height only when the kidId query parameter of the web view's current URL matches
 * kidIdState. It then passes the raw height to syncParentCenterWebHeight at once, and again 300 ms
 * later through the web view's message queue. viewSubjectReport maps a subject code to a bundled
 * HTML report and title, then navigates to the local web view page. Both methods log and swallow
 * any exception, such as malformed JSON or a missing field.
 */
package com.drarevik.shm.parent.ui.home

import Res.R
import android.net.Uri
import androidx.compose.runtime.State
import com.google.gson.JsonParser
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.model.categoryTypeOf
import com.tortetra.base.views.webview.ICustomJsActions
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.constant.NetWorkConstant
import kotlinx.coroutines.CoroutineScope

class ParentHomeJsActions(
    private val webViewModel: WebViewViewModel,
    private val kidIdState: State<String>,
    private val viewModel: ParentHomeViewModel,
    private val scope: CoroutineScope
) : ICustomJsActions {

    override fun setReportPageHeight(data: String) {
        try {
            val currentUrl = webViewModel.webView.url.orEmpty()
            // A URL without kidId gives an empty string, which is rejected unless kidIdState is
            // also empty.
            val kidIdFromWebUrl = Uri.parse(currentUrl).getQueryParameter("kidId").orEmpty()

            // Ignore heights reported by a page that belongs to another kid
            if (kidIdFromWebUrl != kidIdState.value) return

            val kidId = kidIdState.value

            val json = JsonParser.parseString(data).asJsonObject
            // asInt throws if height is missing or not numeric, and the catch below turns that
            // into a logged exception.
            val rawHeight = json["height"].asInt
            val url = webViewModel.webView.url
            val oldWvHeight = viewModel.webHeight.value
            Logger.error(
                "ParentHomeHeightDiag",
                "setReportPageHeight reason=jsBridge kidId=$kidId currentKidId=$kidIdFromWebUrl rawHeight=$rawHeight url=$url currentWvHeight=$oldWvHeight overlayLoading=${viewModel.heightSynced.value} hasContent=${viewModel.isEditMode.value}"
            )

            syncParentCenterWebHeight(viewModel, webViewModel, scope, rawHeight, kidId, "jsBridge")

            // Sync once more after the page has settled
            webViewModel.webView.postDelayed({
                // The kid id and height captured before the delay are reused, so the second sync
                // repeats the same values even if the selected kid changes in the meantime.
                syncHeightAfterDelay(kidId, webViewModel, viewModel, scope, rawHeight)
            }, 300)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun viewSubjectReport(data: String) {
        Logger.debug("ParentHomeView", "---------viewSubjectReport")
        try {
            val json = JsonParser.parseString(data).asJsonObject
            val subject = categoryTypeOf(json["subject"].asInt)
            // Falls back to the user provider's current kid when no kid is selected in the view
            // model.
            val kidId = viewModel.selectedKidId.value.ifEmpty {
                Interfaces.userProvider().getCurrentKidId().value
            }

            val assetUrl = when (subject) {
                CategoryType.CHINESE -> "http://localhost/assets/html/report/html/chinese.html"
                CategoryType.ENGLISH -> "http://localhost/assets/html/report/html/english.html"
                CategoryType.MATH -> "http://localhost/assets/html/report/html/math.html"
                else -> ""
            }
            // Subjects other than Chinese, English and math have no report asset, so the method
            // returns without navigating.
            if (assetUrl.isEmpty()) return

            val subjectTitle = when (subject) {
                CategoryType.CHINESE -> getString2(R.string.report_title_chinese)
                CategoryType.ENGLISH -> getString2(R.string.report_title_english)
                CategoryType.MATH -> getString2(R.string.report_title_math)
                else -> ""
            }
            // Uri.Builder encodes the values, giving for example
            // math.html?kidId=<id>&apiBase=<base>.
            val url = Uri.parse(assetUrl)
               .buildUpon()
               .appendQueryParameter("kidId", kidId)
               .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
               .build()
               .toString()

            ZNavigator.navigateWithArguments(
                "local_webView_Page",
                mapOf(
                    "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                    "params" to LocalWebPageParams(
                        kidId = kidId,
                        title = subjectTitle,
                        url = url,
                        enableRemoteJsBridge = true,
                        topBarStyle = LocalWebTopBarStyle.Report
                    )
                )
            )
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    companion object {
        /**
         * Second pass of the height sync, run from the postDelayed callback. It uses its own
         * reason tag so the two passes can be told apart in the logs.
         */
        private fun syncHeightAfterDelay(
            kidId: String,
            webViewModel: WebViewViewModel,
            viewModel: ParentHomeViewModel,
            scope: CoroutineScope,
            rawHeight: Int
        ) {
            Logger.error(
                "ParentHomeHeightDiag",
                "setReportPageHeight delayedSync reason=jsBridge+300ms kidId=$kidId url=${webViewModel.webView.url}"
            )
            syncParentCenterWebHeight(viewModel, webViewModel, scope, rawHeight, kidId, "jsBridge+300ms")
        }
    }
}
