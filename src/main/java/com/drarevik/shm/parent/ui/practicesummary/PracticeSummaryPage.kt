/*
 * Shows a practice summary page that puts a local HTML page in a web view under a title bar, with
 * a loading overlay, a loading dialog and a network error view. On first composition the view
 * model is loaded from the incoming data, or reset if there is none. After 100 ms the web view is
 * shown and loading is switched on. From then on, JavaScript bridge callbacks drive the page: they
 * toggle loading, send the view model's payload back into the page, or navigate home. The overlay,
 * the dialog and the bridge all share the single `viewModel.loading` state.
 */
package com.drarevik.shm.parent.ui.practicesummary

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.R
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.webview.FinalWebView
import com.tortetra.base.views.webview.ICustomJsActions
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.titleColor
import com.tortetra.ui.widget.safeNavigationBarsPadding
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PracticeSummaryPage(categoryType: CategoryType, data: String? = null) {
    // The factory is only used when no `PracticeSummaryViewModel` exists yet for this owner; later
    // recompositions get the same instance, so `categoryType` and `data` are read once.
    val viewModel: PracticeSummaryViewModel = viewModel(
        factory = PracticeSummaryViewModelFactory(categoryType, data)
    )
    val scope = rememberCoroutineScope()
    val webViewViewModel: WebViewViewModel = viewModel()
    val localContext = LocalContext.current
    webViewViewModel.initialize(localContext, enableJsBridge = true)

    val isShowWebView: MutableState<Boolean> = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Non-blank data goes to `load`; the `?: ""` only satisfies the nullable type.
        if (data.isNullOrBlankText()) viewModel.reset() else viewModel.load(data ?: "")
        // The web view is not composed until this delay ends, so `FinalWebView` and the overlay
        // first appear about 100 ms after `load` or `reset` is called.
        delay(100)
        isShowWebView.value = true
        viewModel.loading.value = true
    }

    // Restarts with readiness and web view visibility; does no work itself
    LaunchedEffect(viewModel.isReady.value, isShowWebView.value) {
    }

    // Keyed on the web view model, so the JS actions are registered once per instance and not on
    // every recomposition.
    LaunchedEffect(webViewViewModel) {
        webViewViewModel.setCustomActions(object : ICustomJsActions {
            override fun closeWebview() {
                // Navigation is launched in the composition scope because bridge callbacks are
                // invoked by the web view, outside Compose.
                scope.launch {
                    ZNavigator.navigateTo("home")
                }
            }

            override fun showHideLoading(data: String) {
                Logger.error("JsCallAndroid", "------showHideLoading: $data")
                // Only the exact string "show" turns loading on; any other value, including an
                // empty one, hides both the overlay and the dialog.
                viewModel.loading.value = data == "show"
            }

            // Here `data` is used as the name of a JavaScript function. The page is answered by
            // calling that function with the stored payload.
            override fun learningOverviewGetWordsData(data: String) {
                try {
                    viewModel.store(data)
                    viewModel.bindWebView(webViewViewModel.webView);
                    if (!viewModel.payload.isNullOrBlankText()) {
                        scope.launch {
                            // For example, data "cb" and payload "{...}" give the script
                            // `cb({...});`, which is run with no result callback.
                            val strJsCall = "$data(${viewModel.payload});"
                            Logger.error("JsCallAndroid", "------learningOverviewGetWordsData:------->> $strJsCall");
                            webViewViewModel.webView.evaluateJavascript(strJsCall, null)

                            // Marked as sent only after the script has been handed to the web
                            // view. If the payload is blank, nothing is sent and this flag is not
                            // set.
                            viewModel.setSent(true)
                        }
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        });
    }

    // Clears the web view binding made in `learningOverviewGetWordsData` when the page leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.bindWebView(null)
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFFF5F7F9))) {
        Column(Modifier.fillMaxSize().safeNavigationBarsPadding()) {
            Box(Modifier.fillMaxWidth()) {
                // Background layer (status bar area)
                Spacer(
                    Modifier.fillMaxWidth().height((DensityUtil.pxToDp(getStatusBarHeight()) + 45).dp)
                        .background(Color(0xFF8276F6))
                )
                // Content layer (title bar)
                Box(Modifier.fillMaxWidth().safeStatusBarsPadding()) {
                    CommonTitleBar(
                        getString2(R.string.practice_summary_title),
                        titleStyle = customTextStyle(
                            color = titleColor,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        backIcon = R.mipmap.icon_back,
                        backgroundColor = Color.Transparent,
                        onBackClick = {
                            ZNavigator.navigateBack()
                        })
                }
            }
            if (isShowWebView.value) {
                Box(Modifier.fillMaxSize()) {
                    FinalWebView(
                        viewModel = webViewViewModel, // WebViewViewModel
                        url = "http://localhost/assets/html/learningOverview/index.html",
                        modifier = Modifier.fillMaxSize()
                    )

                    // The overlay fades in over 10 ms but out over 300 ms, so short loading
                    // flashes still hide gradually.
                    androidx.compose.animation.AnimatedVisibility(
                        viewModel.loading.value,
                        enter = fadeIn(tween(10)),
                        exit = fadeOut(tween(300))
                    ) {
                        loadingOverlay()
                    }
                }
            }
        }
        // Drawn after the column, so the error view sits above the web view. Retry resets the view
        // model rather than reloading the web page.
        if (viewModel.showError.value) {
            NetErrorView(
                onBack = {
                    ZNavigator.navigateTo("home")
                },
                onRetry = {
                    viewModel.reset()
                })
        }
        // Painted last among the page layers, this fills the whole box with the page colour
        // whenever the view model is ready and no error is shown.
        if (viewModel.isReady.value && !viewModel.showError.value) {
            Spacer(
                Modifier.fillMaxSize().background(Color(0xFFF5F7F9))
            )
        }

        // Receives the same `MutableState` as the overlay, so the dialog opens and closes together
        // with it. Its content lambda is empty.
        LoadingDialog(
            showDialog = viewModel.loading
        ) {

        }
    }
}

/**
 * The loading layer over the summary web page: a spinner on the page colour.
 */
@Composable
private fun loadingOverlay() {
    Box(Modifier.fillMaxSize().background(Color(0xFFF5F7F9)), contentAlignment = Alignment.Center) {
        androidx.compose.material3.CircularProgressIndicator()
    }
}
