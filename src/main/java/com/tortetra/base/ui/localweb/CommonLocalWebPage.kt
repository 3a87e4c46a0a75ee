/*
 * Shows a full-screen Compose page that hosts a WebView for a local web page, with an optional
 * title bar, a loading overlay and a network error view. It works through two view models.
 * CommonLocalWebViewModel is built by a factory from the content type and params and holds the
 * URL, the data and the load flags. WebViewViewModel is looked up in the current
 * ViewModelStoreOwner and owns the WebView itself. On first composition the data is either fetched
 * or copied from params, and only then is the WebView composed; when the page's script calls one
 * of the registered JS actions, the stored data is passed back to the named script callback. The
 * loading overlay is driven either by an effect that follows the load flags or by the page itself
 * through showHideLoading.
 */
package com.tortetra.base.ui.localweb

import android.content.pm.ActivityInfo
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionResult
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.base.R
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.views.HideSystemBarsEffect
import com.tortetra.base.views.LockScreenOrientation
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.webview.FinalWebView
import com.tortetra.base.views.webview.ICustomJsActions
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.White
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeSystemBarsPadding
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlinx.coroutines.launch

@Composable
fun CommonLocalWebPage(localWebContentType: LocalWebContentType, params: LocalWebPageParams? = null) {
    // Fails with a clear message when no owner is provided; the WebViewViewModel below is then
    // looked up in this owner's store.
    val owner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // The factory is used only when the model is first created for this owner; later
    // recompositions get the existing instance, and new arguments are ignored.
    val viewModel = viewModel<CommonLocalWebViewModel>(factory = CommonLocalWebViewModelFactory(localWebContentType, params))
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val webViewViewModel = viewModel<WebViewViewModel>(owner)
    // These calls sit in the composable body rather than in an effect, so they run on every
    // recomposition, not once.
    webViewViewModel.initialize(context, viewModel.canReload)
    // The provider is a lambda, so the kid id is resolved through resolveUrl each time it is asked
    // for, not at composition.
    webViewViewModel.setKidIdProvider { resolveUrl(params) }
    if (Logger.isDebugEnabled()) {
        val contentType = localWebContentType.name
        val dataSource = if (viewModel.hasPreloadedData) "remote" else "local"
        webViewViewModel.enableDiagnostics(context, "CommonLocalWebPage", contentType, dataSource) { getModelUrl(viewModel) }
    }
    //是否显示WebView
    val isShowWebView = remember { mutableStateOf(false) }
    // The coloured top bar and white icon apply only when no data was preloaded and the type is
    // WebTypeLearnOverview.
    val isWebTypeLearnOverview = !viewModel.hasPreloadedData && localWebContentType == LocalWebContentType.WebTypeLearnOverview
    val topBarStyle = params?.topBarStyle ?: LocalWebTopBarStyle.Default
    // With preloaded data the title is extraParam or an empty string; otherwise extraParam wins,
    // then a per-type string resource, then an empty string.
    val title = if (viewModel.hasPreloadedData) {
        viewModel.extraParam.orEmpty()
    } else {
        viewModel.extraParam ?: when (localWebContentType) {
            LocalWebContentType.WebTypeLearnOverview -> R.string.Z8.getString2()
            LocalWebContentType.WebTypeHanZiWrite -> R.string.J1.getString2()
            else -> ""
        }
    }
    // Both values are state reads, so the error view appears or goes away on recomposition as soon
    // as either model reports an error.
    val canShowNet = viewModel.hasError.value || webViewViewModel.errorState.value
    val composition = rememberLottieComposition(
        LottieCompositionSpec.Asset("lottie/loading.json"),
        imageAssetsFolder = "lottie/images"
    )
    // Runs once when the page enters composition; isShowWebView is set only after the data step,
    // so FinalWebView is first composed after the fetch has been called or the params data has
    // been copied.
    LaunchedEffect(Unit) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(
                "CommonLocalWebDiag",
                "compose type=${localWebContentType.name} remote=${viewModel.hasPreloadedData} url=${viewModel.webUrl}" +
                    " bridge=${viewModel.canReload} requestWebData=${viewModel.requiresFetch}" +
                    " paramWebDataLength=${params?.webData?.length ?: 0} sessionId=${params?.sessionId}" +
                    " kidId=${params?.kidId} title=${params?.title} showStatusBar=${params?.showStatusBar}" +
                    " orientation=${params?.orientation} jsControlLoading=${params?.jsControlLoading}" +
                    " topBarStyle=${params?.topBarStyle}"
            )
        }
        if (viewModel.requiresFetch) {
            viewModel.loadWebData()
        } else if (!params?.webData.isNullOrBlankText()) {
            viewModel.webData = params?.webData!!
        }
        isShowWebView.value = true
    }
    // Re-runs whenever any key changes, recomputing the overlay flag from the current load state.
    LaunchedEffect(
        viewModel.hasPreloadedData,
        params?.jsControlLoading,
        viewModel.dataLoaded.value,
        webViewViewModel.loading.value,
        isShowWebView.value,
        viewModel.injected.value
    ) {
        // Without preloaded data, missing params or jsControlLoading leaves refreshing untouched,
        // so the page alone controls the overlay through showHideLoading; with preloaded data
        // these params are ignored.
        if (!viewModel.hasPreloadedData) {
            if (params == null) {
                return@LaunchedEffect
            }
            if (params.jsControlLoading) {
                return@LaunchedEffect
            }
        }
        // && binds tighter than ||. With the WebView shown, dataLoaded and loading false, and
        // requiresFetch true, the overlay stays on until injected turns true, then turns off.
        viewModel.refreshing.value = isShowWebView.value &&
            (viewModel.dataLoaded.value || webViewViewModel.loading.value || viewModel.requiresFetch && !viewModel.injected.value)
    }

    // The JS bridge is registered only when canReload is true; the keys make it register again if
    // the view model or the flag changes.
    LaunchedEffect(webViewViewModel, viewModel.canReload) {
        if (!viewModel.canReload) return@LaunchedEffect
        webViewViewModel.setCustomActions(object : ICustomJsActions {
            // Stores the callback name and the current WebView, then calls the callback with
            // webData pasted in as the raw argument, so webData must already be a valid script
            // expression. When webData is blank nothing is sent and injected stays false.
            override fun getWordsData(data: String) {
                try {
                    viewModel.callbackName = data
                    viewModel.webView = webViewViewModel.webView
                    if (!viewModel.webData.isNullOrBlankText()) {
                        // Launched in the composition's scope, which runs on the UI thread that
                        // evaluateJavascript needs.
                        scope.launch {
                            Logger.debug("JsCallAndroid", "------getWordsData:------->> $data(${viewModel.webData});")
                            webViewViewModel.webView.evaluateJavascript("$data(${viewModel.webData});", null)
                            viewModel.injected.value = true
                        }
                    }
                }catch (e:Exception){
                    Logger.logException(e)
                }
            }

            // Same injection path as getWordsData, reached from the learning overview page.
            override fun learningOverviewGetWordsData(data: String) {
                try {
                    viewModel.callbackName = data
                    viewModel.webView = webViewViewModel.webView
                    if (!viewModel.webData.isNullOrBlankText()) {
                        scope.launch {
                            Logger.debug("JsCallAndroid", "------learningOverviewGetWordsData:------->> $data(${viewModel.webData});")
                            webViewViewModel.webView.evaluateJavascript("$data(${viewModel.webData});", null)
                            viewModel.injected.value = true
                        }
                    }
                }catch (e:Exception){
                    Logger.logException(e)
                }
            }

            // Always goes home first; for WebTypeErrorPractice it then opens the continue-sign
            // page, passing signInfo, but only when signInfo's todayFirst is 1.
            override fun closeWebview() {
                scope.launch {
                    ZNavigator.navigateTo("home")
                    if (localWebContentType == LocalWebContentType.WebTypeErrorPractice) {
                        if (viewModel.signInfo?.todayFirst == 1 && viewModel.signInfo?.todayFirst == 1) {
                            ZNavigator.navigateWithArguments("practice_continue_sign_page", mapOf("signInfo" to viewModel.signInfo))
                        }
                    }
                }
            }

            // Only the exact string "show" turns the overlay on; any other value hides it.
            override fun showHideLoading(data: String) {
                Logger.debug("JsCallAndroid", "------showHideLoading: $data")
                viewModel.refreshing.value = "show" == data
            }

            // Same injection path as getWordsData, reached from the writing page.
            override fun chineseWriteEnhanceGetCharsData(data:String) {
               try {
                   viewModel.callbackName = data
                   viewModel.webView = webViewViewModel.webView
                   if (!viewModel.webData.isNullOrBlankText()) {
                       scope.launch {
                           Logger.debug("JsCallAndroid", "------chineseWriteEnhanceGetCharsData:------->> $data(${viewModel.webData});")
                           webViewViewModel.webView.evaluateJavascript("$data(${viewModel.webData});", null)
                           viewModel.injected.value = true
                       }
                   }
               }catch (e:Exception){
                   Logger.logException(e)
               }
            }
        })
    }
    // Clears the model's reference when the page leaves composition, since the view model can
    // outlive this composable.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.webView = null
        }
    }
    // Horizontal pages lock the activity to landscape and hide the system bars while composed.
    if (params?.orientation == Orientation.Horizontal) {
        LockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        HideSystemBarsEffect()
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {

        // With showStatusBar set, the whole column is padded by the system bars; otherwise it
        // draws edge to edge.
        Column(
            modifier = if (params?.showStatusBar == true) Modifier
                .fillMaxSize()
                .safeSystemBarsPadding()
            else Modifier
                .fillMaxSize()
        ) {
            if (params?.showStatusBar == true) {
                Box(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    when (topBarStyle) {
                        // The background's height is the status bar height converted by px2dp plus
                        // 45, and the title bar is stacked over it.
                        LocalWebTopBarStyle.Default -> Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height((DensityUtil.px2dp(getStatusBarHeight()) + 45).dp)
                                .background(if (isWebTypeLearnOverview) Color(0xFF8276F6) else White)
                        )
                        LocalWebTopBarStyle.Report -> Image(
                            painter = painterResource(R.mipmap.U),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height((DensityUtil.px2dp(getStatusBarHeight()) + 45).dp),
                            contentScale = ContentScale.Crop
                        )
                    }

                    // Drawn over the background box and pushed below the status bar by the
                    // padding.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .safeStatusBarsPadding()
                    ) {
                        // The Report style and the learning-overview Default style share the same
                        // icon and a white tint; the plain Default style uses the other icon and
                        // TitleTextColor.
                        val iconRes = when (topBarStyle) {
                            LocalWebTopBarStyle.Default -> if (isWebTypeLearnOverview) R.mipmap.n else R.mipmap.l
                            LocalWebTopBarStyle.Report -> R.mipmap.n
                        }
                        val tintColor = when (topBarStyle) {
                            LocalWebTopBarStyle.Default -> if (isWebTypeLearnOverview) White else TitleTextColor
                            LocalWebTopBarStyle.Report -> White
                        }
                        CommonTitleBar(
                            title = title,
                            backgroundColor = Color.Unspecified,
                            backIcon = iconRes,
                            titleStyle = customTextStyle(
                                color = tintColor,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            onBackClick = ::navigateBack
                        )
                    }
                }
            }
            // The WebView and its overlay exist only after the first effect has set the flag.
            if (isShowWebView.value) {
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    FinalWebView(webViewViewModel, viewModel.webUrl, modifier = Modifier.fillMaxSize())
                    // The overlay appears almost at once (10 ms) but fades out over 300 ms.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = viewModel.refreshing.value,
                        enter = fadeIn(animationSpec = tween(10)),
                        exit = fadeOut(animationSpec = tween(300))
                    ) {
                        LoadingAnimation(composition)
                    }
                }
            }
        }
        // Composed last in the outer Box, so it covers the title bar and the WebView.
        if (canShowNet) {
            NetErrorView(onBack = ::navigateHome, onRetry = {
                onNetErrorRetry(viewModel, webViewViewModel)
            })
        }
    }
}

/**
 * A null or empty kidId in params both fall back to the user provider's current kid id.
 */
private fun resolveUrl(params: LocalWebPageParams?): String {
    return params?.kidId?.takeIf { it.isNotEmpty() } ?: Interfaces.getUserProvider().getCurrentKidId().value
}


/**
 * Passed as a lazy supplier, so diagnostics read the URL at the moment they need it.
 */
private fun getModelUrl(model: CommonLocalWebViewModel): String {
    return model.webUrl
}

private fun navigateHome() {
    ZNavigator.navigateTo("home")
}

private fun navigateBack() {
    ZNavigator.navigateBack()
}

/**
 * The two checks are independent: a page that needs a fetch reloads its data, and a WebView in an
 * error state is recycled, so one retry may do both or neither.
 */
private fun onNetErrorRetry(model: CommonLocalWebViewModel, webModel: WebViewViewModel) {
    if (model.requiresFetch) {
        model.loadWebData()
    }
    if (webModel.errorState.value) {
        webModel.recycleWebView()
    }
}

/**
 * The white full-size backdrop hides the WebView while loading, and the animation loops until the
 * overlay is hidden; until the asset has loaded, composition.value is null and only the backdrop
 * shows.
 */
@Composable
private fun LoadingAnimation(composition: LottieCompositionResult) {
    Box(modifier = Modifier
        .fillMaxSize()
        .background(White), contentAlignment = Alignment.Center) {
        LottieAnimation(
            composition = composition.value,
            modifier = Modifier.size(100.dp),
            iterations = LottieConstants.IterateForever
        )
    }
}
