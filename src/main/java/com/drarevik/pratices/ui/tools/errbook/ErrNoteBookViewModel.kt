/*
 * Connects the shared error-notebook controller to the app. The controller calls handleRequest,
 * which builds a body and path for each request type, posts them, and returns the raw reply with
 * its request id through submitRequestResult. Controller events reach handleEvent, which maps each
 * event type to a page, the pay page, the stroke-order web view, or nothing. The kid id and
 * category are fixed at construction and go into every request and each navigation that needs
 * them.
 */
package com.drarevik.pratices.ui.tools.errbook

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.util.navigateToPayPage
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.VIPStatus
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.theme.getKaiTiFontFamily
import com.tortetra.ui.theme.getRoundedFontFamily
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookController
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookEvent
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookEventType
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookRequest
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookRequestType
import com.tortetra.zalretia.style.ShareUiFontFamilyCompose
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Host of the error notebook: posts each request of the shared controller to its endpoint and hands
 * the reply back; turns the controller's events into navigation or a practice start.
 */
class ErrNoteBookViewModel(
    private val categoryType: CategoryType,
    kidId: String,
) : ViewModel() {

    /**
     * A blank kidId falls back to the avatar state value read at construction.
     */
    private val resolvedKidId = kidId.ifBlank { Interfaces.getUserProvider().getAvatarState().value }

    /**
     * todayDate is formatted once, when the view model is built; both callbacks are member
     * references, so the controller's requests and events come back here.
     */
    val controller = ShareUiErrNotebookController(
        category = categoryType.toShareCategory(),
        todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()),
        fontFamily = ShareUiFontFamilyCompose(getRoundedFontFamily()),
        hanZiFontFamily = ShareUiFontFamilyCompose(getKaiTiFontFamily()),
        onRequest = ::handleRequest,
        onEvent = ::handleEvent,
    )

    private fun handleRequest(request: ShareUiErrNotebookRequest) {
        // Body and path come from exhaustive whens over the same type, so every request type has
        // both.
        val body: Map<String, Any> = when (request.type) {
            ShareUiErrNotebookRequestType.TextbookOptions -> mapOf(
                "kidId" to resolvedKidId,
                "subject" to categoryType.value,
            )
            ShareUiErrNotebookRequestType.CalendarDates -> mapOf(
                "kidId" to resolvedKidId,
                "subject" to categoryType.value,
                "year" to request.year,
                "month" to request.month,
                "textbookId" to request.textbookId,
                "unitId" to request.unitId,
            )
            // Daily mistakes and lesson distribution send the same body and differ only in path.
            ShareUiErrNotebookRequestType.DailyMistakes,
            ShareUiErrNotebookRequestType.LessonDistribution -> mapOf(
                "kidId" to resolvedKidId,
                "subject" to categoryType.value,
                "date" to request.date,
                "textbookId" to request.textbookId,
                "unitId" to request.unitId,
                "lessonId" to request.lessonId,
            )
        }
        val url = when (request.type) {
            ShareUiErrNotebookRequestType.TextbookOptions -> SELECTOR_PATH
            ShareUiErrNotebookRequestType.CalendarDates -> CALENDAR_PATH
            ShareUiErrNotebookRequestType.DailyMistakes -> TODAY_PATH
            ShareUiErrNotebookRequestType.LessonDistribution -> LESSON_DISTRIBUTION_PATH
        }
        // The tag joins the type and the request id. Start notifications are skipped; success
        // needs a successful response with non-null data, and missing data is passed as an empty
        // string.
        RetrofitUtil.postBody<String>(
            url = url,
            tag = "err-note-book-${request.type}-${request.requestId}",
            body = body,
            isStringData = true,
        ) { response ->
            if (response.netWorkStatus == NetWorkStatus.Start) return@postBody
            // The raw reply (the whole envelope) goes to the controller, which parses it.
            controller.submitRequestResult(
                request.type,
                request.requestId,
                response.data.orEmpty(),
                response.isSuccess() && response.data != null,
            )
        }
    }

    private fun handleEvent(event: ShareUiErrNotebookEvent) {
        when (event.type) {
            ShareUiErrNotebookEventType.Back -> ZNavigator.popBackStack()
            ShareUiErrNotebookEventType.BottomAction -> {
                val userProvider = Interfaces.getUserProvider()
                // Non-VIP users go to the pay page; VIP users open the high-rate and weak page
                // with an empty textbookId.
                if (userProvider.getVipStatus().value != VIPStatus.VIP) {
                    navigateToPayPage(resolvedKidId, false)
                } else {
                    ZNavigator.navigateWithArguments(
                        "practice_err_book_high_rate_and_weak_page",
                        mapOf("categoryType" to categoryType, "kidId" to resolvedKidId, "textbookId" to "")
                    )
                }
            }
            // The practice records of the selected day.
            ShareUiErrNotebookEventType.PracticeDetail -> ZNavigator.navigateWithArguments(
                "practice_record_list_page",
                mapOf("kidId" to resolvedKidId, "date" to event.date, "subjects" to listOf(categoryType.value))
            )
            // The practice is scoped by the event's date, textbook, unit and lesson.
            ShareUiErrNotebookEventType.PracticeAgain -> ZNavigator.navigateWithArguments(
                "practice_err_practice_page",
                mapOf(
                    "categoryType" to categoryType,
                    "kidId" to resolvedKidId,
                    "date" to event.date,
                    "textbookId" to event.textbookId,
                    "unitId" to event.unitId,
                    "lessonId" to event.lessonId,
                )
            )
            ShareUiErrNotebookEventType.ViewStroke -> showStrokeOrder(event)
            // The poetry viewer is shown by the shared page itself; a radical tap opens nothing.
            ShareUiErrNotebookEventType.ViewPoetry,
            ShareUiErrNotebookEventType.ViewRadical -> Unit
        }
    }

    /** Opens the stroke-order web page for the tapped character, as the error practice host does. */
    private fun showStrokeOrder(event: ShareUiErrNotebookEvent) {
        // The title is used as the character, or the content when the title is blank; if both are
        // blank, nothing opens.
        val char = event.title.ifBlank { event.content }
        if (char.isBlank()) return
        // Uri.Builder encodes each query parameter; the token is empty when there is no user info.
        val url = Uri.parse("http://localhost/assets/html/strokeOrderView/index.html")
            .buildUpon()
            .appendQueryParameter("token", Interfaces.getUserProvider().getUserInfo()?.authToken.orEmpty())
            .appendQueryParameter("char", char)
            .appendQueryParameter("type", "stroke")
            .appendQueryParameter("apiBase", NetWorkConstant.getBaseUrl())
            .build()
            .toString()
        // The web page gets the event title, the built URL, and a JSON of the event's content and
        // itemJson.
        ZNavigator.navigateWithArguments(
            "local_webView_Page",
            mapOf(
                "params" to LocalWebPageParams(
                    title = event.title,
                    url = url,
                    webData = Gson().toJson(mapOf("content" to event.content, "itemJson" to event.itemJson))
                )
            )
        )
    }

    private companion object {
        /**
         * Relative endpoint paths, chosen for each request type in handleRequest.
         */
        const val SELECTOR_PATH = "api/app/v1/mistake/notebook/selector"
        const val CALENDAR_PATH = "api/app/v2/mistake/notebook/calendar/dates"
        const val TODAY_PATH = "api/app/v2/mistake/notebook/today"
        const val LESSON_DISTRIBUTION_PATH = "api/app/v2/mistake/notebook/today/lesson-distribution"
    }
}
