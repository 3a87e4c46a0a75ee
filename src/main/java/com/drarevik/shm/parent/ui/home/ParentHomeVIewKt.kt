/*
 * Builds the parent home page in Jetpack Compose: a scrolling stack of hero images, the selected
 * child's avatar and VIP card, a child switcher, and a local HTML report shown in a shared WebView
 * that is resized to fit its content. ParentHomeView reads state from ParentHomeViewModel and
 * WebViewViewModel and builds the report URL from the resolved kid id and a VIP flag. It also
 * wires effects for lifecycle resume, scroll position, URL changes, load errors and download
 * resets. The page reports its content height through a WebJsActions bridge into
 * syncParentCenterWebHeight, which re-measures the DOM, checks that the WebView still shows the
 * expected child and animates webHeight; webHeight in turn drives the card area's computed
 * heights. Overlays for passcode entry, passcode setup, binding, child switching and a fixed
 * status banner sit above the scroll area in declaration order. Helpers at the bottom send taps to
 * other routes, most of them with the selected kid id.
 */
package com.drarevik.shm.parent.ui.home

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.google.gson.JsonParser
import com.drarevik.shm.parent.R
import com.tortetra.base.R as Res
import com.tortetra.base.inviteUrl
import com.tortetra.base.isDownloading
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.views.AvatarView
import com.tortetra.base.views.BindTipView
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.PwdSetTipView
import com.tortetra.base.views.pwcheck.ParentPwdInputView
import com.tortetra.base.views.webview.FinalWebView
import com.tortetra.base.views.webview.WebJsActions
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.projectbase.model.KidVipInfo
import com.tortetra.common.projectbase.model.VIPStatus
import com.tortetra.common.projectbase.model.VIPType
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.ui.modifier.clickableButton
import com.tortetra.ui.modifier.clickableItem
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.theme.colorWhite
import com.tortetra.ui.theme.pageBackground
import com.tortetra.ui.theme.textPrimary
import com.tortetra.ui.theme.textSecondary
import com.tortetra.ui.theme.themeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Log tag shared by every diagnostic line written while syncing the web area height, so one filter
 * shows the whole enter, skip, result, no-op and apply sequence for each report.
 */
const val HEIGHT_DIAG_TAG = "ParentHomeHeightDiag"

// Layout measures of the parent home page, in dp.
const val zeroDp = 0f
/**
 * Height of the web area while the overlay is loading or before any content height has been
 * measured, so the loading mask always has a fixed amount of room.
 */
const val maxOverlayHeight = 200f
/**
 * Subtracted from the card height plus 165 when ParentHomeView computes cardTop for the card area.
 */
const val topBarHeight = 57f
/**
 * Height of the top image in the card area; the white strip below it runs from here down to
 * cardBottom, so cardBottom has to stay above this value for that strip to have a positive height.
 */
const val heroImageHeight = 147f
const val sideInset = 100f
const val smallGap = 7f
const val headerPadding = 25f
const val hairlineGap = 2f
const val iconInset = 17f
const val contentPadding = 14f
/**
 * Matches the fixed 61dp height of ParentVipActiveCard; the card math uses it to push the web area
 * below that card, so the two values have to change together.
 */
const val vipActiveCardHeight = 61f
/**
 * Matches the fixed 107dp height of ParentVipPromotionCard and plays the same role in the card
 * math for children without VIP.
 */
const val vipPromoCardHeight = 107f
/**
 * Gap between cardTop and cardBottom, the point where the patterned lower background starts.
 */
const val tinyGap = 6f
/**
 * Extra offset from cardTop to the top of the web area when the VIP active card is shown.
 */
const val avatarRowOffset = 26f
/**
 * The same offset when the promotion card is shown instead.
 */
const val badgeOffset = 18f
/**
 * Added below the web area to make up the card box's total height.
 */
const val cornerRadius = 20f

/**
 * Entry composable for the page. hasPwdChecked is passed on to ParentPwdInputView, and both
 * passcode overlays stay hidden once it is true. Everything outside the effects below runs again
 * on each recomposition, including the WebViewViewModel setup calls and the user provider lookups.
 */
@Composable
fun ParentHomeView(
    hasPwdChecked: MutableState<Boolean>,
) {
    val context = LocalContext.current

    // A new factory is built on every recomposition, but viewModel() uses it only when no
    // ParentHomeViewModel is stored under this key yet; later calls return the stored instance.
    val viewModelFactory = ParentHomeViewModelFactory(context.resources)
    // Throws through error() when no ViewModelStoreOwner is present in the composition, rather
    // than creating a model with no scope.
    val viewModel: ParentHomeViewModel = viewModel(
        viewModelStoreOwner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
        key = "ParentHomeViewModel",
        factory = viewModelFactory
    )

    // The selected child wins; when none is selected the id falls back to the user provider's
    // avatarState (see resolveKidId).
    val kidId = resolveKidId(viewModel)
    // Looked up on each recomposition, so the URL flag and the VIP-dependent layout follow the
    // provider's current data for this kid.
    val vipInfo = Interfaces.userProvider.getVipInfo(kidId)

    // The report page is addressed under localhost assets. Its query carries the kid id, a 1 or 0
    // pro flag from vipInfo.isVip, and the API base. The URL is the key of the loading effect
    // below, so a change to any of these values restarts that effect. An empty kid id still
    // appears in the query, with an empty value.
    val url = Uri.parse("http://localhost/assets/html/report/html/personalCenter.html")
        .buildUpon()
        .appendQueryParameter("kidId", kidId)
        .appendQueryParameter("isPro", if (vipInfo.isVip) "1" else "0")
        .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
        .build()
        .toString()

    // No key is given, so this resolves to the default WebViewViewModel of the same store owner,
    // and its WebView is shared with anything else that asks for that model in this owner.
    val webViewViewModel: WebViewViewModel = viewModel(
        viewModelStoreOwner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
    )
    // These calls sit outside any effect and run again on every recomposition. The kid-id provider
    // is a lambda, so it resolves the id when it is called rather than capturing the current
    // value.
    webViewViewModel.initialize(context)
    webViewViewModel.setKidIdProvider { resolveKidId(viewModel) }
    // The web content does not scroll by itself; its height is grown to fit the content, and the
    // outer verticalScroll moves the whole page instead.
    webViewViewModel.setScrollEnabled(false)
    webViewViewModel.webView.isVerticalScrollBarEnabled = false
    webViewViewModel.webView.isHorizontalScrollBarEnabled = false

    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Held as updated state so that the JS bridge, which is registered once per WebViewViewModel,
    // always passes the latest kid id rather than the id current when the bridge was created.
    val expectedKidId = rememberUpdatedState(kidId)

    // Loading animation for the web mask; the composition stays null until the asset has been
    // read, and LottieAnimation accepts a null composition.
    val lottieComposition by rememberLottieComposition(
        LottieCompositionSpec.Asset("lottie/loading.json"),
        imageAssetsFolder = "lottie/images"
    )

    val homeLifecycleOwner = LocalLifecycleOwner.current

    // The observer is registered again whenever the lifecycle owner changes and is removed on
    // dispose, so a page that has left composition stops reacting to resume events.
    DisposableEffect(homeLifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // On every resume the selected child is refreshed and both overlay flags are
                // recomputed from current user info, so returning from the settings or binding
                // pages changes which overlay shows.
                viewModel.updateSelectedChild()

                val userInfo = Interfaces.userProvider.getUserInfo()
                // webViewReady is true unless hasSetPasscode equals 1, and a null user info also
                // gives true. Below, false shows ParentPwdInputView and true shows PwdSetTipView.
                viewModel.webViewReady.value = !(userInfo?.hasSetPasscode == 1)

                val userInfoB = Interfaces.userProvider.getUserInfo()
                // webViewVisible is true only when needBind is exactly true, and a null user info
                // gives false. When it is true, BindTipView shows and both passcode overlays are
                // suppressed.
                viewModel.webViewVisible.value = userInfoB?.needBind == true
            }
        }
        // addObserver replays lifecycle events up to the owner's current state, so an owner that
        // is already resumed runs the resume branch right after registration.
        homeLifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            homeLifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Shows the top banner once the page has been scrolled down, with hysteresis.
    LaunchedEffect(scrollState.value) {
        // scrollState.value is in pixels. Above 250 the flag turns on, below 100 it turns off, and
        // between the two it keeps its value, so the banner does not flicker around a single
        // threshold. For example, scrolling back from 300 to 180 keeps the banner visible.
        if (viewModel.childrenLoaded.value && scrollState.value < 100) {
            viewModel.childrenLoaded.value = false
        } else if (!viewModel.childrenLoaded.value && scrollState.value > 250) {
            viewModel.childrenLoaded.value = true
        }
    }

    // Keyed on the WebViewViewModel instance, so the bridge object is set once per instance and
    // not on every recomposition.
    LaunchedEffect(webViewViewModel) {
        // Bridge through which the page reports its content height.
        val jsActions = object : WebJsActions {
            override fun onContentHeightChanged(cssHeight: Int) {
                // Each height report goes through the full re-measure below; the reported value is
                // treated as a lower bound that the DOM measurement may raise.
                syncParentCenterWebHeight(
                    viewModel,
                    webViewViewModel,
                    scope,
                    cssHeight,
                    expectedKidId.value,
                    "jsReport"
                )
            }
        }
        webViewViewModel.setCustomActions(jsActions)
    }

    // Runs when the URL changes. If the ViewModel already has content and isLoadedUrl reports the
    // URL as loaded, the overlay simply turns off. Otherwise the overlay turns on: a loaded URL
    // with no content height yet is recycled to force a fresh load, and a URL that is not loaded
    // is preloaded. For example, switching kids changes kidId in the URL, isLoadedUrl returns
    // false, the overlay shows and preloadUrl runs.
    LaunchedEffect(url) {
        val isWebViewLoaded = webViewViewModel.isLoadedUrl(url)
        if (viewModel.hasContent.value && isWebViewLoaded) {
            viewModel.overlayLoading.value = false
        } else {
            viewModel.overlayLoading.value = true
            if (!viewModel.hasContent.value && isWebViewLoaded) {
                webViewViewModel.recycleWebView()
            } else {
                webViewViewModel.preloadUrl(url)
            }
        }
    }

    // On a load error the loading flag is cleared; the mask stays visible through isError and
    // shows the reload button instead of the animation.
    LaunchedEffect(webViewViewModel.errorState.value) {
        if (webViewViewModel.errorState.value) viewModel.overlayLoading.value = false
    }

    // Reacts to the shared isDownloading flag. It shows the overlay, recycles the WebView and then
    // clears the flag, so the effect acts again only when the flag is next set to true. If
    // recycling throws, the exception is logged and the flag stays true.
    LaunchedEffect(isDownloading.value) {
        if (isDownloading.value) {
            try {
                viewModel.overlayLoading.value = true
                webViewViewModel.recycleWebView()
                isDownloading.value = false
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    // The layout and images test status against VIPStatus.VIP, while the URL's pro flag comes from
    // vipInfo.isVip.
    val isVip = vipInfo.status == VIPStatus.VIP

    // The outer box stacks the scrolling page first and the fixed overlays after it, so each later
    // child draws above the earlier ones.
    Box(modifier = Modifier.fillMaxSize()) {
        // The children of this scroll box overlap and are placed by absolute paddings rather than
        // flowing one after another; later siblings, such as the avatar column and the child row,
        // draw over the card column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = pageBackground)
                .verticalScroll(scrollState)
        ) {
            // The VIP and non-VIP hero backgrounds differ only in the drawable chosen here.
            Image(
                painter = painterResource(if (isVip) R.mipmap.shm_parent_mipmap_upper_b else R.mipmap.shm_parent_mipmap_upper_z),
                contentDescription = "",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(256.dp),
                contentScale = ContentScale.FillBounds
            )
            // Settings button placed by a fixed 318dp start padding from the left edge, with only
            // its left corners rounded.
            Row(
                modifier = Modifier
                    .padding(start = 318.dp, top = 77.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 20.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 20.dp
                        )
                    )
                    .background(color = Color(0x994034D7))
                    .width(57.dp)
                    .height(34.dp)
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Image(
                    painter = painterResource(id = Res.mipmap.ic_setting),
                    contentDescription = "",
                    modifier = Modifier
                        .size(21.dp)
                        .clickableItem { openParentSettingPage() }
                )
            }

            // Heights of the stacked card area below the hero image.
            val cardTop = (if (isVip) vipActiveCardHeight else vipPromoCardHeight) + 165f - topBarHeight
            // cardTop is the card height plus 165 minus topBarHeight: VIP gives 61 + 165 - 57 =
            // 169 and a cardBottom of 175, non-VIP gives 107 + 165 - 57 = 215 and a cardBottom of
            // 221.
            val cardBottom = cardTop + tinyGap
            // The web area starts 26dp below cardTop for VIP (195) and 18dp below it for non-VIP
            // (233).
            val webTop = cardTop + (if (isVip) avatarRowOffset else badgeOffset)
            // The animated measured height is used only after content has been reported and the
            // overlay is off; otherwise the area is a fixed 200dp so that the loading mask has
            // room.
            val webAreaHeight = if (!viewModel.overlayLoading.value && viewModel.hasContent.value) {
                viewModel.webHeight.value + zeroDp
            } else {
                maxOverlayHeight
            }
            // Total height of the card box. A VIP child while loading gives 195 + 200 + 20 = 415,
            // so the lower background is 415 - 175 = 240; non-VIP gives 233 + 200 + 20 = 453, and
            // 453 - 221 = 232.
            val contentHeight = webTop + webAreaHeight + cornerRadius
            val lowerBackgroundHeight = contentHeight - cardBottom

            // The card column begins 221dp down and overlaps the hero image; the avatar column,
            // drawn later, sits over its top.
            Column(
                modifier = Modifier
                    .padding(
                        start = 20.dp,
                        top = 221.dp,
                        end = 20.dp,
                        bottom = 10.dp
                    )
                    .fillMaxWidth(),
            ) {
                // Every child of this box stacks from its top edge and is positioned by top
                // padding using the values computed above.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(contentHeight.dp)
                ) {
                    Image(
                        painter = painterResource(R.mipmap.shm_parent_mipmap_upper_x),
                        contentDescription = "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(heroImageHeight.dp),
                        contentScale = ContentScale.Crop
                    )
                    // White strip from the bottom of the top image down to cardBottom: 28dp for
                    // VIP (175 - 147) and 74dp for non-VIP (221 - 147).
                    Spacer(
                        modifier = Modifier
                            .padding(top = heroImageHeight.dp)
                            .fillMaxWidth()
                            .height((cardBottom - heroImageHeight).dp)
                            .background(colorWhite)
                    )
                    // The lower background fills the rest of the box height. Its image stops 30dp
                    // above the bottom, where a 60dp white strip with rounded bottom corners
                    // closes the card.
                    Box(
                        modifier = Modifier
                            .padding(top = cardBottom.dp)
                            .fillMaxWidth()
                            .height(lowerBackgroundHeight.dp)
                    ) {
                        Image(
                            painter = painterResource(R.mipmap.parent_home_card_bg),
                            contentDescription = "",
                            modifier = Modifier
                                .padding(bottom = 30.dp)
                                .fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .clip(RoundedCornerShape(0.dp, 0.dp, 20.dp, 20.dp))
                                .fillMaxWidth()
                                .height(60.dp)
                                .background(colorWhite)
                        )
                    }
                    Image(
                        painter = painterResource(R.mipmap.shm_parent_mipmap_upper_y),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 288.dp, top = 10.dp)
                            .width(30.dp)
                            .height(28.dp)
                    )
                    // Practice record tab. It passes selectedKidId as it is, without the
                    // avatarState fallback that the report URL uses.
                    Text(
                        text = getString(Res.string.practice_record),
                        modifier = Modifier
                            .padding(start = 262.dp, top = 44.dp)
                            .clip(RoundedCornerShape(10.dp, 0.dp, 0.dp, 10.dp))
                            .background(Color(0xFFAEA8F9))
                            .width(74.dp)
                            .height(23.dp)
                            .padding(start = 5.dp, bottom = 2.dp)
                            .wrapContentHeight(Alignment.Bottom)
                            .clickableItem { openPracticeRecords(viewModel) },
                        style = appTextStyle(
                            color = Color(0xFFF9F8FC),
                            fontSize = 13.sp,
                            lineHeight = 11.sp,
                            fontType = FontType.DEFAULT
                        )
                    )
                    // Web area placed at webTop and sized by webAreaHeight; the mask is drawn
                    // after the WebView, so it covers the page while loading or on error.
                    Box(
                        modifier = Modifier
                            .padding(start = 14.dp, top = webTop.dp, end = 14.dp)
                            .fillMaxWidth()
                            .height(webAreaHeight.dp)
                            .background(colorWhite)
                    ) {
                        FinalWebView(
                            viewModel = webViewViewModel,
                            url = url,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // The retry action sets the overlay back to loading and recycles the
                        // WebView.
                        ParentHomeWebMask(
                            overlayLoading = viewModel.overlayLoading.value,
                            isError = webViewViewModel.errorState.value,
                            hasContent = viewModel.hasContent.value,
                            lottieComposition = lottieComposition,
                            onRetry = { resetOverlayAndReload(viewModel, webViewViewModel) }
                        )
                    }
                }
                // Invite banner below the card box; aspectRatio fixes its height as the width
                // divided by 3.6813188, so it scales with screen width.
                Image(
                    painter = painterResource(id = R.mipmap.shm_parent_mipmap_upper_f),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .aspectRatio(3.6813188f)
                        .clickableItem { openInviteWebPage() },
                    contentScale = ContentScale.Fit,
                )
            }

            // Column for the avatar, name, grade and VIP card, drawn over the top of the card box
            // starting 164dp down.
            Column(
                modifier = Modifier
                    .padding(start = 20.dp, top = 164.dp, end = 20.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The last argument makes this large avatar call openKidEditPage for the selected
                // kid.
                AvatarView(
                    Modifier,
                    viewModel.avatarUrl.value,
                    viewModel.grade.intValue,
                    vipInfo.status,
                    100,
                    40,
                    3,
                    -3,
                    10,
                    true,
                    Color(0xFFF7D060),
                    Color(0xFFF8F8F8),
                    vipInfo.type,
                    { openKidEditPage(viewModel) }
                )
                // The ConstraintLayout keeps the name centred on the parent while the edit icon
                // hangs off its end, so adding the icon does not shift the name off centre.
                ConstraintLayout(
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .fillMaxWidth()
                ) {
                    val (nicknameRef, editIconRef) = createRefs()
                    Text(
                        text = viewModel.nickname.value,
                        modifier = Modifier
                            .constrainAs(nicknameRef) {
                                start.linkTo(parent.start)
                                end.linkTo(parent.end)
                                top.linkTo(parent.top)
                            }
                            .clickableItem { openKidEditPage(viewModel) },
                        style = appTextStyle(
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 25.sp
                        )
                    )
                    Image(
                        painter = painterResource(R.mipmap.ic_edit_nickname),
                        contentDescription = "",
                        modifier = Modifier
                            .constrainAs(editIconRef) {
                                start.linkTo(nicknameRef.end)
                                top.linkTo(nicknameRef.top)
                                bottom.linkTo(nicknameRef.bottom)
                            }
                            .size(14.dp)
                            .clickableItem { openKidEditPage(viewModel) }
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = viewModel.gradeName.value,
                        style = appTextStyle(
                            color = textPrimary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                    )
                    // The grade chip opens the same kid edit route as the name, with showGradeEdit
                    // set.
                    Box(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .size(40.dp, 17.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFFE9E2FA))
                            .clickableItem { openKidGradeEdit(viewModel) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = getString(Res.string.edit_grade),
                            modifier = Modifier
                                .fillMaxWidth()
                                .offset { titleOffset() },
                            maxLines = 1,
                            style = appTextStyle(
                                color = themeColors.primary,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 17.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                                lineHeightStyle = LineHeightStyle(
                                    LineHeightStyle.Alignment.Center,
                                    LineHeightStyle.Trim.Both
                                )
                            )
                        )
                    }
                }
                // The VIP active card and the promotion card fill the slot whose heights
                // vipActiveCardHeight and vipPromoCardHeight describe; the same status test picks
                // the card here and the offsets in the card math.
                if (vipInfo.status == VIPStatus.VIP) {
                    ParentVipActiveCard(
                        modifier = Modifier
                            .padding(start = 14.dp, top = 14.dp, end = 14.dp)
                            .fillMaxWidth(),
                        vipType = vipInfo.type,
                        expTime = vipInfo.endDate,
                        onUpgradeClick = { openProDetailPage(viewModel) },
                        onManageClick = { openPayPage(viewModel) }
                    )
                } else {
                    ParentVipPromotionCard(
                        modifier = Modifier
                            .padding(start = 14.dp, top = 14.dp, end = 14.dp)
                            .fillMaxWidth(),
                        openPromotionRule = { openPayPreviewPage(viewModel) }
                    )
                }
            }

            // Child switcher row at 160dp, drawn last inside the scroll area so it sits above both
            // columns.
            Row(
                modifier = Modifier
                    .padding(start = 7.dp, top = 160.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An entry with an empty kidId is drawn as the add-child button. Every other entry
                // renders a small avatar whose selected flag is true only for selectedKidId.
                viewModel.children.forEachIndexed { _, child ->
                    if (child.kidId.isEmpty()) {
                        // Placeholder entry for adding a child
                        Box(
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .height(37.dp)
                                .width(30.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Image(
                                painter = painterResource(R.mipmap.ic_add_child),
                                contentDescription = "",
                                modifier = Modifier
                                    .size(30.dp)
                                    .clickableItem { openChildInfoCheckPage() },
                                contentScale = ContentScale.Crop
                            )
                        }
                    } else {
                        // The VIP status and type of each child are looked up from the user
                        // provider on each recomposition.
                        AvatarView(
                            Modifier.padding(start = 12.dp),
                            child.avatarUrl ?: "",
                            child.sex,
                            Interfaces.userProvider.getVipInfo(child.kidId).status,
                            30,
                            16,
                            2,
                            3,
                            7,
                            child.kidId == viewModel.selectedKidId.value,
                            Color(0xFFF7D060),
                            Color(0xFFF8F8F8),
                            Interfaces.userProvider.getVipInfo(child.kidId).type,
                            { selectChild(viewModel, child) }
                        )
                    }
                }
            }
        }

        // Fixed banner outside the scroll area, toggled by the scroll hysteresis effect. It fades
        // in from 0.2 alpha and fades out fully, each over 300ms.
        AnimatedVisibility(
            visible = viewModel.childrenLoaded.value,
            enter = fadeIn(tween(300), 0.2f),
            exit = fadeOut(tween(300), 0f)
        ) {
            VipStatusBanner(vipInfo)
        }

        // Passcode entry overlay. It shows while the passcode is unchecked, no binding is needed
        // and webViewReady is false, which means hasSetPasscode was 1 at the last resume. It
        // slides up and out once hasPwdChecked becomes true.
        AnimatedVisibility(
            visible = !hasPwdChecked.value &&
                    !viewModel.webViewVisible.value &&
                    !viewModel.webViewReady.value,
            enter = fadeIn(animationSpec = tween(100), initialAlpha = 0.2f),
            exit = slideOutVertically(animationSpec = tween(500)) { -it }
        ) {
            ParentPwdInputView(hasPwdChecked)
        }

        // Mirror of the overlay above for webViewReady true, so at most one of the two passcode
        // overlays is visible at a time.
        AnimatedVisibility(
            visible = !hasPwdChecked.value &&
                    !viewModel.webViewVisible.value &&
                    viewModel.webViewReady.value,
            enter = fadeIn(animationSpec = tween(100), initialAlpha = 0.2f),
            exit = slideOutVertically(animationSpec = tween(500)) { -it }
        ) {
            PwdSetTipView()
        }

        // Binding tip shown without animation; it receives the webViewVisible state object itself
        // rather than its current value.
        if (viewModel.webViewVisible.value) {
            BindTipView(
                needBack = false,
                isPage = false,
                isShowTipView = viewModel.webViewVisible
            )
        }

        // This composable only reads showSwitchKidHint; the hint fades in over 100ms and out over
        // 300ms.
        AnimatedVisibility(
            visible = viewModel.showSwitchKidHint.value,
            enter = fadeIn(tween(100), 0.2f),
            exit = fadeOut(tween(300), 0f)
        ) {
            SwitchKidHint()
        }

        // This block runs during composition, not in an effect. When the passcode has been checked
        // and isGuideShown returns true for ParentCenter, the guide dialog is requested and
        // markGuideShown is called in the same pass. Whether it fires again on later
        // recompositions depends on what isGuideShown returns after that.
        if (hasPwdChecked.value &&
            Interfaces.userProvider.isGuideShown(GuideType.ParentCenter)
        ) {
            GlobalDialogController.show(
                GlobalDialogContent.AppGuideDialogContent(
                    guideType = GuideType.ParentCenter,
                    onConfirm = { }
                )
            )
            Interfaces.userProvider.markGuideShown(GuideType.ParentCenter)
        }
    }
}

/**
 * True when the VIP type integer equals the FAMILY enum value; ParentVipActiveCard uses it to pick
 * the family colours and title.
 */
private fun isFamilyVip(vipType: Int): Boolean = vipType == VIPType.FAMILY.value

/**
 * Measures the report content inside the WebView and resizes the web area to fit it,
 * as long as the WebView still shows the expected child.
 */
internal fun syncParentCenterWebHeight(
    viewModel: ParentHomeViewModel,
    webViewViewModel: WebViewViewModel,
    scope: CoroutineScope,
    reportedCssHeight: Int,
    expectedKidId: String,
    reason: String
) {
    // Every read below goes through the single WebView owned by WebViewViewModel, so its URL shows
    // which child the page currently displays.
    val webView = webViewViewModel.webView
    // Kid id parsed back from the live URL; a null URL or a missing parameter gives an empty
    // string, which matches only an empty expected id.
    val actualKidId = Uri.parse(webView.url ?: "").getQueryParameter("kidId").orEmpty()
    Logger.error(
        HEIGHT_DIAG_TAG,
        "syncEnter reason=$reason expectedKidId=$expectedKidId currentKidId=$actualKidId reportedCssHeight=$reportedCssHeight " +
                "currentWvHeight=${viewModel.webHeight.value} overlayLoading=${viewModel.overlayLoading.value} " +
                "hasContent=${viewModel.hasContent.value} url=${webView.url}"
    )
    // Drops reports from a page that belongs to another child, such as one still finishing after
    // the expected id has already switched.
    if (actualKidId != expectedKidId) {
        Logger.error(
            HEIGHT_DIAG_TAG,
            "syncSkip reason=$reason expectedKidId=$expectedKidId currentKidId=$actualKidId url=${webView.url}"
        )
        return
    }
    // post defers the measurement to the WebView's message queue. The URL is checked again inside
    // because it may change between the report and this run.
    webView.post {
        val postedWebView = webView
        val postedUrl = postedWebView.url
        val postedKidId = Uri.parse(postedUrl ?: "").getQueryParameter("kidId").orEmpty()
        if (postedKidId != expectedKidId) {
            Logger.error(
                HEIGHT_DIAG_TAG,
                "syncSkipPosted reason=$reason expectedKidId=$expectedKidId postedKidId=$postedKidId url=${postedWebView.url}"
            )
            return@post
        }
        // The script measures the .personal-center node, or .report-page when that is missing, and
        // takes the ceiling of the largest of its bounding, offset, client and scroll heights. It
        // sets viewportOnly when offsetHeight is within one pixel of the viewport height and
        // neither scrollHeight nor the combined height exceeds it by more than one; such a height
        // is not trusted below. Everything is returned as a JSON string.
        postedWebView.evaluateJavascript(
            """
            (function() {
              var content = document.querySelector('.personal-center');
              var selector = 'personal-center';
              if (!content) {
                content = document.querySelector('.report-page');
                selector = 'report-page';
              }
              if (!content) {
                return JSON.stringify({
                  found: false,
                  selector: 'none',
                  height: 0,
                  viewportHeight: window.innerHeight || 0,
                  viewportOnly: false
                });
              }
              var rectHeight = content.getBoundingClientRect().height || 0;
              var offsetHeight = content.offsetHeight || 0;
              var clientHeight = content.clientHeight || 0;
              var scrollHeight = content.scrollHeight || 0;
              var height = Math.ceil(Math.max(rectHeight, offsetHeight, clientHeight, scrollHeight));
              var viewportHeight = Math.max(
                window.innerHeight || 0,
                document.documentElement ? document.documentElement.clientHeight : 0
              );
              var viewportOnly = viewportHeight > 0 &&
                offsetHeight >= viewportHeight - 1 &&
                scrollHeight <= viewportHeight + 1 &&
                height <= viewportHeight + 1;
              return JSON.stringify({
                found: true,
                selector: selector,
                height: height,
                rectHeight: rectHeight,
                offsetHeight: offsetHeight,
                clientHeight: clientHeight,
                scrollHeight: scrollHeight,
                viewportHeight: viewportHeight,
                viewportOnly: viewportOnly
              });
            })();
            """.trimIndent()
        ) { value ->
            // The result may arrive as a JSON string that wraps the JSON object.
            val parsed = runCatching {
                // evaluateJavascript passes back the script's return value JSON-encoded, so a
                // string result arrives as a quoted JSON string and is parsed twice. Any failure,
                // including a null value or a result that is not an object, makes parsed null.
                val raw = JsonParser.parseString(value ?: "")
                val inner = if (raw.isJsonPrimitive && raw.asJsonPrimitive.isString) {
                    JsonParser.parseString(raw.asString)
                } else {
                    raw
                }
                inner.asJsonObject
            }.getOrNull()
            // When parsed is null, each field falls back to 0 or false and the selector to
            // parse-failed, so only the reported height is used.
            val domHeight = parsed?.get("height")?.asInt ?: 0
            val found = parsed?.get("found")?.asBoolean == true
            val viewportOnly = parsed?.get("viewportOnly")?.asBoolean == true
            val selector = parsed?.get("selector")?.asString ?: "parse-failed"
            val offsetHeight = parsed?.get("offsetHeight")?.asInt ?: 0
            val scrollHeight = parsed?.get("scrollHeight")?.asInt ?: 0
            val viewportHeight = parsed?.get("viewportHeight")?.asInt ?: 0
            // The DOM height counts only when the node was found, is positive and is not
            // viewport-only.
            val domHeightValid = found && domHeight > 0 && !viewportOnly
            // webView.scale turns CSS pixels into device pixels; a zero or negative scale is
            // replaced by 1.
            val cssScale = webView.scale.takeIf { it > 0f } ?: 1f
            // The larger height wins. A report of 500 with a valid DOM height of 620 gives 620
            // (reported-too-small); a DOM height of 400 keeps 500 (reported-kept); a viewport-only
            // node keeps 500 whatever its height.
            val resolvedCssHeight = if (domHeightValid) {
                maxOf(reportedCssHeight, domHeight)
            } else {
                reportedCssHeight
            }
            // The scaled CSS height is in device pixels; DensityUtil.px2dp turns it into the dp
            // value that webHeight holds.
            val targetPositiveDp =
                DensityUtil.px2dp(resolvedCssHeight * cssScale)
            // This label is only for the log line. The first matching case wins, so a missing node
            // is logged as no-content-node even though its height is also invalid.
            val correctionSource = when {
                !found -> "no-content-node"
                viewportOnly -> "viewport-only-node"
                !domHeightValid -> "invalid-dom-height"
                domHeight > reportedCssHeight -> "reported-too-small"
                else -> "reported-kept"
            }
            Logger.error(
                HEIGHT_DIAG_TAG,
                "syncResult reason=$reason expectedKidId=$expectedKidId activeKidId=$postedKidId reportedCssHeight=$reportedCssHeight " +
                        "domCssHeight=$domHeight domFound=$found domSelector=$selector domOffsetHeight=$offsetHeight " +
                        "domScrollHeight=$scrollHeight domViewportHeight=$viewportHeight domViewportOnly=$viewportOnly domHeightValid=$domHeightValid correction=$correctionSource " +
                        "scale=$cssScale resolvedCssHeight=$resolvedCssHeight targetHeightDp=$targetPositiveDp currentWvHeight=${viewModel.webHeight.value} " +
                        "url=${webView.url}"
            )
            // A target of zero or less, such as a report of 0 with no valid DOM height, is ignored
            // and leaves the overlay and hasContent as they were.
            if (targetPositiveDp <= 0f) {
                Logger.error(
                    HEIGHT_DIAG_TAG,
                    "syncIgnoreNonPositive reason=$reason expectedKidId=$expectedKidId targetHeightDp=$targetPositiveDp url=${webView.url}"
                )
                return@evaluateJavascript
            }
            // Both flags are set before the no-op check, so even an unchanged height clears the
            // loading overlay and switches webAreaHeight to the measured value.
            viewModel.hasContent.value = true
            viewModel.overlayLoading.value = false
            // Differences under 1dp are skipped so that rounding noise does not restart the
            // animation; a current height of 412.4 and a target of 412.9 does nothing.
            if (kotlin.math.abs(targetPositiveDp - viewModel.webHeight.value) < 1f) {
                Logger.error(
                    HEIGHT_DIAG_TAG,
                    "syncNoop reason=$reason expectedKidId=$expectedKidId targetHeightDp=$targetPositiveDp currentWvHeight=${viewModel.webHeight.value}"
                )
                return@evaluateJavascript
            }
            // The animation runs in the composable's coroutine scope, so it is cancelled if
            // ParentHomeView leaves composition.
            scope.launch {
                Logger.error(
                    HEIGHT_DIAG_TAG,
                    "syncApply reason=$reason expectedKidId=$expectedKidId targetHeightDp=$targetPositiveDp"
                )
                viewModel.webHeight.animateTo(targetPositiveDp)
            }
        }
    }
}

/**
 * The pager selection wins; an empty selection falls back to the user provider's avatarState
 * value, and when both are empty the result is an empty id.
 */
private fun resolveKidId(viewModel: ParentHomeViewModel): String {
    val fromPager = viewModel.selectedKidId.value
    return fromPager.ifEmpty {
        Interfaces.userProvider.avatarState.value
    }
}

private fun openParentSettingPage() {
    ZNavigator.navigate("parent_setting_page")
}

/**
 * Passes selectedKidId as it is, without the avatarState fallback that resolveKidId applies.
 */
private fun openPracticeRecords(viewModel: ParentHomeViewModel) {
    ZNavigator.navigateWithArguments(
        "practice_record_list_page",
        mapOf("kidId" to viewModel.selectedKidId.value),
    )
}

/**
 * Used by the mask's retry button. Setting the overlay first keeps webAreaHeight at 200dp and the
 * mask visible until a new height report clears it.
 */
private fun resetOverlayAndReload(viewModel: ParentHomeViewModel, webViewViewModel: WebViewViewModel) {
    viewModel.overlayLoading.value = true
    webViewViewModel.recycleWebView()
}

/**
 * Fixed top banner whose height is the status bar height converted to whole dp plus 44dp, so its
 * title and settings button sit in the 44dp band below the status bar.
 */
@Composable
private fun VipStatusBanner(vipInfo: KidVipInfo) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((DensityUtil.px2dpInt(getStatusBarHeight()) + 44).dp)
    ) {
        // The image choice follows the same VIP status test as the hero image in the scroll area.
        Image(
            painter = painterResource(id = if (vipInfo.status == VIPStatus.VIP) R.mipmap.shm_parent_mipmap_upper_c else R.mipmap.shm_parent_mipmap_upper_a),
            contentDescription = "",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Text(
            text = getString(Res.string.parent_center_title),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp),
            style = appTextStyle(
                color = colorWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 25.sp
            )
        )

        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 13.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = Res.mipmap.ic_setting),
                contentDescription = "",
                modifier = Modifier
                    .size(21.dp)
                    .clickableItem { openParentSettingPage() }
            )
        }
    }
}

/**
 * Opens the local web view route with the invite URL, a visible status bar and the Report top bar
 * style, using a fixed escaped title literal.
 */
private fun openInviteWebPage() {
    ZNavigator.navigateWithArguments(
        "local_webView_Page",
        mapOf(
            "params" to LocalWebPageParams(
                title = "\u9080\u8bf7\u5f97\u4f1a\u5458",
                url = inviteUrl,
                showStatusBar = true,
                topBarStyle = LocalWebTopBarStyle.Report
            )
        )
    )
}

/**
 * Shared by the large avatar, the nickname and its edit icon.
 */
private fun openKidEditPage(viewModel: ParentHomeViewModel) {
    ZNavigator.navigateWithArguments(
        "parent_setting_kid_edit_page",
        mapOf("kidId" to viewModel.selectedKidId.value),
    )
}

/**
 * Same route as openKidEditPage, with showGradeEdit set to true.
 */
private fun openKidGradeEdit(viewModel: ParentHomeViewModel) {
    ZNavigator.navigateWithArguments(
        "parent_setting_kid_edit_page",
        mapOf(
            "kidId" to viewModel.selectedKidId.value,
            "showGradeEdit" to true,
        ),
    )
}

/** Nudges the grade label up by 0.65sp. */
private fun Density.titleOffset() = IntOffset(0, (-0.65).sp.roundToPx())

/**
 * Reached from the detail text on the VIP active card.
 */
private fun openProDetailPage(viewModel: ParentHomeViewModel) {
    ZNavigator.navigateWithArguments(
        "pro_detail_page",
        mapOf("kidId" to viewModel.selectedKidId.value),
    )
}

/**
 * Reached from the renew button on the VIP active card.
 */
private fun openPayPage(viewModel: ParentHomeViewModel) {
    ZNavigator.navigateWithArguments(
        "pay_page",
        mapOf("kidId" to viewModel.selectedKidId.value),
    )
}

/**
 * Reached from the open button on the promotion card.
 */
private fun openPayPreviewPage(viewModel: ParentHomeViewModel) {
    ZNavigator.navigateWithArguments(
        "pay_preview_page",
        mapOf("kidId" to viewModel.selectedKidId.value),
    )
}

/**
 * Starts the add-child flow with isAdd set to true and no kid id.
 */
private fun openChildInfoCheckPage() {
    ZNavigator.navigateWithArguments(
        "child_info_check_page",
        mapOf("isAdd" to true),
    )
}

/**
 * Tapping the child that is already selected does nothing. Otherwise the old selection is cleared
 * before the new id is set, and updateSelectedChild then reloads it. The new id changes the report
 * URL, which restarts the loading effect in ParentHomeView.
 */
private fun selectChild(viewModel: ParentHomeViewModel, child: ChildInfo) {
    if (viewModel.selectedKidId.value == child.kidId) return
    viewModel.clearSelectedChild()
    viewModel.selectedKidId.value = child.kidId
    viewModel.updateSelectedChild()
}

/**
 * Overlay over the web area. It shows a looping loading animation while overlayLoading is set, or
 * a reload button on error, on a white rounded backdrop tinted by maskColor.
 */
@Composable
private fun ParentHomeWebMask(
    overlayLoading: Boolean,
    isError: Boolean,
    hasContent: Boolean,
    lottieComposition: LottieComposition?,
    onRetry: () -> Unit
) {
    // An error outranks loading. The hasContent and white cases appear only while the mask fades
    // out after both flags have cleared.
    val maskColor = when {
        isError -> Color(0x339E9E9E)
        overlayLoading -> Color(0x669E9E9E)
        hasContent -> Color(0x33000000)
        else -> colorWhite
    }

    val showMask = overlayLoading || isError

    // Fades in over 100ms and out over 500ms, so the content underneath is revealed gradually.
    AnimatedVisibility(visible = showMask, enter = fadeIn(tween(100)), exit = fadeOut(tween(500))) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(colorWhite),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(maskColor)
            )

            // An error takes precedence over loading here as well, matching the maskColor order.
            if (isError) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CustomButton(
                        Modifier.width(147.dp),
                        59,
                        text = getString(Res.string.reload),
                        textStyle = appTextStyle(
                            color = colorWhite,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 28.sp
                        ),
                        onClick = { onRetry() }
                    )
                }
            } else {
                LottieAnimation(
                    composition = lottieComposition,
                    modifier = Modifier.size(100.dp),
                    iterations = LottieConstants.IterateForever
                )
            }
        }
    }
}

/**
 * Card for a child with active VIP. A family type switches it to deeper orange tones and the
 * family title, and a null expTime is shown as an empty date.
 */
@Composable
private fun ParentVipActiveCard(
    modifier: Modifier = Modifier,
    vipType: Int,
    expTime: String?,
    onUpgradeClick: () -> Unit,
    onManageClick: () -> Unit,
) {
    val family = isFamilyVip(vipType)
    val titleColor = Color(if (family) 0xFFC7702D else 0xFFC7952D)
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(if (family) 0x33FFA056 else 0x33FFC856))
            .height(61.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The left column takes the remaining width, so the renew button keeps its natural size at
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(id = Res.mipmap.ic_vip_small),
                    contentDescription = null,
                    modifier = Modifier
                        .width(16.dp)
                        .height(14.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = getString(
                        if (family) Res.string.family_vip_active else Res.string.vip_active
                    ),
                    modifier = Modifier.padding(start = 6.dp),
                    style = appTextStyle(
                        color = titleColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 20.sp
                    )
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = getString(Res.string.vip_expire_date, expTime.orEmpty()),
                    style = appTextStyle(
                        color = titleColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 17.sp
                    )
                )
                Text(
                    text = getString(Res.string.vip_detail),
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .clickableButton(onUpgradeClick),
                    style = appTextStyle(
                        color = titleColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 17.sp
                    )
                )
            }
        }

        Text(
            text = getString(Res.string.renew_vip),
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(if (family) 0xFFE29263 else 0xFFE2AD63))
                .clickableButton(onManageClick)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            style = appTextStyle(
                color = Color(0xFFF9F8FC),
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        )
    }
}

/**
 * Promotion card for children without VIP: a title row with an open button, then four privilege
 * items; its fixed 107dp height is the value vipPromoCardHeight repeats.
 */
@Composable
private fun ParentVipPromotionCard(modifier: Modifier = Modifier, openPromotionRule: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0x33FFC856), Color(0x33FFF8E2))
                )
            )
            .height(107.dp)
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = Res.mipmap.ic_vip_small),
                contentDescription = null,
                modifier = Modifier
                    .width(16.dp)
                    .height(14.dp),
                contentScale = ContentScale.Fit
            )

            Image(
                painter = painterResource(id = R.mipmap.shm_parent_mipmap_upper_d),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .width(138.dp)
                    .height(21.dp),
                contentScale = ContentScale.Fit
            )

            // The spacer takes the free width so the open button sits at the end of the row.
            Spacer(Modifier.weight(1f))

            Text(
                text = getString(Res.string.open_vip),
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFFE2AD63))
                    .clickableButton(openPromotionRule)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                style = appTextStyle(
                    color = Color(0xFFF9F8FC),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 15.sp
                )
            )
        }
        // SpaceBetween places the first and last items at the edges and spreads the middle two
        // evenly between them.
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProPrivilegeItem(
                title = getString(Res.string.pro_privilege_first),
                icon = Res.mipmap.ic_pro_privilege_first
            )

            ProPrivilegeItem(
                title = getString(Res.string.pro_privilege_second),
                icon = Res.mipmap.ic_pro_privilege_second,
            )

            ProPrivilegeItem(
                title = getString(Res.string.pro_privilege_third),
                icon = Res.mipmap.ic_pro_privilege_third,
            )

            ProPrivilegeItem(
                title = getString(Res.string.pro_privilege_fourth),
                icon = Res.mipmap.ic_pro_privilege_fourth,
            )
        }
    }
}

/**
 * Icon above a caption that is limited to a single line.
 */
@Composable
fun ProPrivilegeItem(modifier: Modifier = Modifier, title: String, icon: Int) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(35.dp)
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 3.dp),
            maxLines = 1,
            style = appTextStyle(
                color = textSecondary,
                fontSize = 10.sp,
                lineHeight = 14.sp
            )
        )
    }
}

/**
 * Centred translucent hint box that fills whatever area it is placed in.
 */
@Composable
internal fun SwitchKidHint() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .width(122.dp)
                .height(70.dp)
                .background(color = Color(0x99000000)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(id = Res.mipmap.ic_switch_kid),
                contentDescription = "",
                modifier = Modifier.size(24.dp),
            )

            Text(
                text = getString(Res.string.switch_kid_hint),
                modifier = Modifier.padding(top = 2.dp),
                style = appTextStyle(
                    color = colorWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp
                )
            )
        }
    }
}
