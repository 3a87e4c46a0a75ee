/*
 * Shows a three-page onboarding pager and then sends the user to the next screen. GuidePage copies
 * the pager's current page into GuideViewModel.pageIndex. That one value drives the indicator
 * dots, the fade-in of the final button and which GuidePagerItem plays its Lottie animation. On
 * first composition the page records in shared preferences that the guide was shown, and it asks
 * for a second back press before closing the activity. The button's click handler reads intent
 * extras and login state to pick among login_page, home and child_info_check_page, and every size
 * passes through viewModel.scaleSize.
 */
package com.tortetra.muhome.ui.guide

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieAnimatable
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.currentTimeMillis
import com.tortetra.common.util.getString2
import com.tortetra.muhome.R
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.TitleColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding

/**
 * Name of the intent extra read in the final button's click handler; the values "103", "105" and
 * "1001" under this key route the user to login_page.
 */
const val errCodeExtraKey = "startup_kid_list_err_code"

@Composable
fun GuidePage() {
    val pagerState =
        androidx.compose.foundation.pager.rememberPagerState(pageCount = { 3 })
    // The ViewModel is requested under the key "guide_page" from the current store owner, and each
    // GuidePagerItem receives this same instance. If no owner is provided, the page throws instead
    // of composing.
    val viewModel: GuideViewModel = viewModel(
        viewModelStoreOwner = LocalViewModelStoreOwner.current
            ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
        key = "guide_page"
    )
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The cast requires the hosting context to be an Activity; any other context throws
    // ClassCastException. The activity is needed for finish() and for reading the intent extras.
    val activity = context as Activity
    // Collected as state, so a new emission recomposes the page and the button's onClick captures
    // the current login value.
    val isLogin = Interfaces.getUserProvider().loginStateFlow()
        .collectAsState().value

    // Holds the time of the last back press. It starts at 0, so the first press always takes the
    // toast branch.
    var lastBackTime = remember { mutableLongStateOf(0L) }

    // A second back press within 2 seconds finishes the activity.
    BackHandler {
        // For example, a press at 10,000 ms shows the toast and stores 10,000. A press at 11,500
        // ms gives 1,500, which is not above 2,000, so the activity finishes. A press at 12,500 ms
        // would instead give 2,500, showing the toast again and resetting the time.
        if (currentTimeMillis() - lastBackTime.longValue > 2000) {
            showShortAppText(R.string.q1.getString2())
            lastBackTime.longValue = currentTimeMillis()
        } else {
            activity.finish()
        }
    }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the page enters composition. The flag is stored as
        // soon as the guide appears, not when the user finishes it.
        SharedPrefUtils.commitBoolean("isGuideShown", true)
    }

    // Re-runs each time the pager's current page changes, keeping pageIndex as the single value
    // the dots, button and items read.
    LaunchedEffect(pagerState.currentPage) {
        viewModel.pageIndex.value = pagerState.currentPage
    }

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopEnd
    ) {
        Image(
            painter = painterResource(R.mipmap.f),
            contentDescription = "bg",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            // weight(1f) gives the pager all height left after the dots row and the fixed-height
            // button box.
            Box(
                modifier = Modifier.safeStatusBarsPadding()
                    .padding(bottom = viewModel.scaleSize(14f).dp)
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                // Providing null turns off the overscroll effect when swiping past the first or
                // last page.
                CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                    // Pager pages 0 to 2 map to items 1 to 3; each item subtracts 1 from its
                    // number to compare against pageIndex.
                    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                        when (page) {
                            0 -> {
                                GuidePagerItem(1, viewModel)
                            }

                            1 -> {
                                GuidePagerItem(2, viewModel)
                            }

                            2 -> {
                                GuidePagerItem(3, viewModel)
                            }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = viewModel.scaleSize(40f).dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The dot matching pageIndex widens from 6 to 16 and becomes fully opaque. On the
                // second page, for example, only the middle dot is wide.
                repeat(3) { index ->
                    val isSelected = viewModel.pageIndex.value == index
                    Box(
                        modifier = Modifier
                            .padding(horizontal = viewModel.scaleSize(4f).dp)
                            .clip(RoundedCornerShape(viewModel.scaleSize(3f).dp))
                            .width(if (isSelected) viewModel.scaleSize(16f).dp else viewModel.scaleSize(6f).dp)
                            .height(viewModel.scaleSize(6f).dp)
                            .background(if (isSelected) Color(0xFFA7A3F1) else Color(0x99A7A3F1))
                    )
                }
            }
            // The fixed height reserves room for the button, so the pager and dots do not shift
            // when it fades in or out.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(viewModel.scaleSize(144f).dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // Shown only on the last page (index 2). It fades in over 1300 ms and fades out
                // over 500 ms.
                androidx.compose.animation.AnimatedVisibility(
                    visible = viewModel.pageIndex.value == 2,
                    enter = fadeIn(animationSpec = tween(1300), initialAlpha = 0f),
                    exit = fadeOut(animationSpec = tween(500), targetAlpha = 0f)
                ) {
                    val modifier = Modifier
                        .padding(top = viewModel.scaleSize(15f).dp)
                        .width(viewModel.scaleSize(326f).dp)
                    // The click sets a flag when the "login" extra is true, when the error-code
                    // extra is in the list, or when the user is logged in. A set flag clears login
                    // info and opens login_page. Otherwise the route is home if a current child
                    // exists, else child_info_check_page. popBackStack runs first so the guide is
                    // not left on the stack.
                    CustomButton(
                        modifier = modifier,
                        height = viewModel.scaleSize(59f).toInt(),
                        cornerRadius = viewModel.scaleSize(16f).toInt(),
                        text = R.string.A1.getString2(),
                        textStyle = customTextStyle(
                            color = Color.White,
                            fontSize = viewModel.scaleSize(20f).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = viewModel.scaleSize(28f).sp
                        ),
                        shadowHeight = viewModel.scaleSize(5f).toInt(),
                        onClick = {
                            val hasErrCode = activity.intent.getStringExtra(errCodeExtraKey) in listOf(
                                "103",
                                "105",
                                "1001"
                            )
                            val isNoKid = activity.intent.getBooleanExtra("login", false)
                            val flag = isNoKid || hasErrCode || isLogin
                            if (flag) {
                                // Stored login info is cleared before going to login_page, so the
                                // login screen starts without a previous session.
                                Interfaces.getUserProvider().clearLoginInfo()
                            }
                            ZNavigator.popBackStack()
                            ZNavigator.navigate(
                                if (flag) "login_page" else {
                                    if (Interfaces.getUserProvider().getCurrentChild() != null) "home" else "child_info_check_page"
                                }
                            )
                        }
                    )
                }
            }
        }
    }
}

/**
 * Renders one guide page as a Lottie animation loaded from the assets folder lottie/guideN,
 * followed by a title and subtitle chosen by index.
 */
@Composable
fun GuidePagerItem(
    index: Int,
    viewModel: GuideViewModel
) {
    val composition = rememberLottieComposition(
        spec = LottieCompositionSpec.Asset("lottie/guide${index}/data.json"),
        imageAssetsFolder = "lottie/guide${index}/images"
    )
    val animatable = rememberLottieAnimatable()
    // This value is true only while the pager's current page is this item.
    val isAnimatePage = viewModel.pageIndex.value == (index - 1)

    // Keyed on page state and the loaded composition, so it re-runs when this page becomes current
    // or leaves, and once loading finishes. A current page plays once from progress 0. A page that
    // is not current snaps back to 0, so the animation restarts on return. While the composition
    // is still null, neither branch runs.
    LaunchedEffect(isAnimatePage, composition.value) {
        if ((viewModel.pageIndex.value == (index - 1)) && composition.value != null) {
            animatable.animate(composition = composition.value!!, iterations = 1, initialProgress = 0f)
        } else if ((viewModel.pageIndex.value != (index - 1)) && composition.value != null) {
            animatable.snapTo(composition.value!!, progress = 0f)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = androidx.compose.ui.Alignment.CenterEnd
        ) {
            // Progress is read through a lambda from the animatable, so playback and the snap to 0
            // drive the drawn frame.
            LottieAnimation(
                composition = composition.value,
                progress = {
                    animatable.progress
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // GuidePage passes only 1 to 3, so the empty-string branch is not reached from that
        // caller.
        val title = when (index) {
            1 -> R.string.v1.getString2()
            2 -> R.string.x1.getString2()
            3 -> R.string.z1.getString2()
            else -> ""
        }
        Text(
            text = title,
            modifier = Modifier.padding(top = viewModel.scaleSize(37f).dp),
            style = customTextStyle(
                color = TitleColor,
                fontSize = viewModel.scaleSize(30f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = viewModel.scaleSize(30f).sp
            )
        )
        val subTitle = when (index) {
            1 -> R.string.u1.getString2()
            2 -> R.string.w1.getString2()
            3 -> R.string.y1.getString2()
            else -> ""
        }
        // The subtitle uses a fixed grey and a scaled 18 size, with its line height equal to the
        // font size.
        Text(
            text = subTitle,
            modifier = Modifier.padding(top = viewModel.scaleSize(16f).dp),
            style = customTextStyle(
                color = Color(0xFF797979),
                fontSize = viewModel.scaleSize(18f).sp,
                lineHeight = viewModel.scaleSize(18f).sp
            )
        )
    }
}
