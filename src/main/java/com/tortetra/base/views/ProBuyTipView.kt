/*
 * Builds a scrolling screen that promotes the pro tier, with a call-to-action that opens the pay
 * page. The screen stacks a scrollable body (a header image, an illustration and a rounded panel
 * of privilege rows) under three overlays: a fading top mask, an optional back button and a fixed
 * bottom bar holding the buy button. Scroll position feeds a flag that shows or hides the top
 * mask. The container's measured height feeds a shared float state that sets the panel height, so
 * the panel always reaches past the bottom bar.
 */
package com.tortetra.base.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.R
import com.tortetra.base.spacingSize
import com.tortetra.base.util.navigateToPayPage
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.proButtonEndColor
import com.tortetra.ui.theme.proButtonStartColor
import com.tortetra.ui.theme.proButtonTextColor
import com.tortetra.ui.theme.proHeaderTextColor
import com.tortetra.ui.theme.proItemDescColor
import com.tortetra.ui.theme.proItemTitleColor
import com.tortetra.ui.theme.proSurfaceColor

/**
 * Draws the pro purchase tip screen. When showStatusBar is true, the back button is drawn and
 * extra height is added to the top mask and the bottom bar. kidId is only passed through to
 * navigateToPayPage when the buy button is clicked.
 */
@Composable
fun ProBuyTipView(
    showStatusBar: Boolean,
    kidId: String
) {
    // Shared by verticalScroll and the LaunchedEffect; its value is the scroll offset in pixels.
    val scrollState = rememberScrollState()
    // Panel height in dp, before the extra 70 is added. It starts at 434 and updateMaxHeight can
    // only raise it, so it never shrinks after a larger measurement.
    val mViewMaxHeight = remember { mutableFloatStateOf(434f) }
    val showTitleMask = remember { mutableStateOf(false) }
    // The pixel value of 40 dp, despite the name. It is compared against the pixel scroll offset
    // and converted back to dp for the top mask height.
    val statusBarHeight = remember { DensityUtil.dp2px(40) }

    // 监听滚动并控制显示状态栏背景
    LaunchedEffect(scrollState.value) {
        // The effect is keyed on the offset, so it relaunches on every scroll change. Once the
        // body moves more than 40 dp worth of pixels, the flag turns true and the mask fades in;
        // scrolling back flips it false.
        showTitleMask.value = scrollState.value > statusBarHeight
    }

    // Later children of this Box draw over earlier ones, so the mask, back button and bottom bar
    // sit above the scrolling body.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates -> updateMaxHeight(mViewMaxHeight, coordinates) },
    ) {
        // 可滚动内容区域
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
        ) {
            // Full-width header background, stretched to a fixed 515 dp height whatever the
            // image's aspect ratio.
            Image(
                painter = painterResource(R.mipmap.g0),
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(515.dp),
                contentScale = ContentScale.FillBounds,
            )

            // The illustration spans 152 to 424 dp from the top. The panel below starts at 409, so
            // the panel covers the illustration's last 15 dp because it is drawn later.
            Image(
                painter = painterResource(R.mipmap.a0),
                contentDescription = null,
                modifier =
                    Modifier
                        .padding(start = 21.dp, top = 152.dp, end = 21.dp)
                        .fillMaxWidth()
                        .height(272.dp),
                contentScale = ContentScale.Fit,
            )

            // The top padding comes before clip, so the rounded top corners sit at 409 dp. The
            // height is the measured value plus 70. For example, a 900 dp container gives 491, so
            // the panel is 561 dp tall and runs from 409 to 970 dp, past the screen bottom. That
            // lets the body scroll far enough that the rows are not stuck behind the 70 dp bottom
            // bar.
            Column(
                modifier =
                    Modifier
                        .padding(top = 409.dp)
                        .clip(
                            RoundedCornerShape(
                                topStart = 16.dp,
                                topEnd = 16.dp,
                            )
                        ).fillMaxWidth()
                        .height((mViewMaxHeight.floatValue + 70).dp)
                        .background(
                            brush =
                                Brush.verticalGradient(
                                    colors =
                                        listOf(
                                            Color(0xffFFEFD1),
                                            Color(0xffFFFCF6),
                                        ),
                                    startY = 0f,
                                    endY = Float.POSITIVE_INFINITY,
                                ),
                        ).padding(horizontal = spacingSize),
            ) {
                // Section heading row: a decorative line, the title, and a second line.
                Row(
                    modifier =
                        Modifier
                            .padding(top = 22.dp)
                            .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Both lines take weight 1f, so they split the width left after the padded
                    // title equally and the title stays centred.
                    Image(
                        painter = painterResource(R.mipmap.Y),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(5.dp),
                        contentScale = ContentScale.FillBounds,
                    )

                    Text(
                        text = getString2(R.string.Ig),
                        modifier = Modifier.padding(horizontal = 25.dp),
                        style =
                            customTextStyle(
                                proHeaderTextColor(),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 24.sp,
                            ),
                    )

                    Image(
                        painter = painterResource(R.mipmap.Y),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(5.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                }

                Spacer(modifier = Modifier.height(5.dp))

                // Only the first row passes true, so only it shows the tag image next to its
                // title.
                ProPrivilegeItem(
                    getString2(R.string.xg),
                    getString2(R.string.zg),
                    R.mipmap.b0,
                    true,
                )

                ProPrivilegeItem(
                    getString2(R.string.rg),
                    getString2(R.string.sg),
                    R.mipmap.e0,
                )

                ProPrivilegeItem(
                    getString2(R.string.Fg),
                    getString2(R.string.Gg),
                    R.mipmap.f0,
                )
                ProPrivilegeItem(
                    getString2(R.string.Ag),
                    getString2(R.string.Bg),
                    R.mipmap.c0,
                )

                // Leaves 70 dp empty after the last row, the same as the bottom bar's base height.
                Spacer(modifier = Modifier.height(70.dp))
            }

            // Aligned TopCenter inside the scrolling Box, so it scrolls with the body. It is drawn
            // after the panel, so it appears above the header image.
            Image(
                painter = painterResource(R.mipmap.h0),
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 75.dp)
                        .width(282.dp)
                        .height(37.dp),
                contentScale = ContentScale.FillBounds,
            )

            // Subtitle placed at 119 dp, just under the 37 dp image that ends at 112 dp.
            Text(
                text = getString2(R.string.Uf),
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 119.dp),
                style =
                    customTextStyle(
                        proSurfaceColor(),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 20.sp,
                    ),
            )
        }

        // 可见时显示状态栏背景
        AnimatedVisibility(
            visible = showTitleMask.value,
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300)),
        ) {
            // The height is the 40 dp, converted to pixels and back, plus another 40 when
            // showStatusBar is true. That gives about 40 dp or about 80 dp.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height((DensityUtil.px2dp(statusBarHeight) + (if (showStatusBar) 40 else 0)).dp),
            ) {
                Image(
                    painter = painterResource(R.mipmap.d0),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
        }

        // The modifiers apply in order. The outer padding positions the button, size fixes a 31 dp
        // box, and the inner 6 dp padding leaves a 19 dp drawn icon. The click handler pops the
        // navigation stack.
        if (showStatusBar) {
            // 返回按钮
            Image(
                painter = painterResource(R.mipmap.A),
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 49.dp, end = 18.dp)
                        .size(31.dp)
                        .padding(6.dp)
                        .clickableNoRipple { ZNavigator.goBack() },
                contentScale = ContentScale.FillBounds,
            )
        }

        // 底部背景
        val bottomMaskHeight = (if (showStatusBar) DensityUtil.px2dp(getStatusBarHeight()) else 0) + 70
        // The bar is 70 dp tall, plus the system status bar height in dp when showStatusBar is
        // true. It stays pinned to the bottom over the scrolling body. Its flat colour matches the
        // lighter end of the panel gradient.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(bottomMaskHeight.dp)
                    .background(
                        color = Color(0xffFFFCF6),
                    ).padding(horizontal = spacingSize),
            contentAlignment = Alignment.TopCenter,
        ) {
            // 主要按钮
            CustomButton(
                Modifier.fillMaxWidth(),
                53,
                5,
                16,
                getString2(R.string.Mf),
                customTextStyle(
                    proButtonTextColor(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                ),
                proButtonStartColor(),
                proButtonEndColor(),
            ) { navigateToPayPage(kidId, showStatusBar) }
        }
    }
}

/**
 * Called from onGloballyPositioned whenever the outer Box is placed. It converts the container
 * height to dp and subtracts the panel's 409 dp top offset.
 */
private fun updateMaxHeight(
    mViewMaxHeight: MutableFloatState,
    coordinates: LayoutCoordinates,
) {
    val bottom = DensityUtil.px2dpFloat(coordinates.size.height) - 409f
    // Only a larger value is written. For an 800 dp container, 391 is below 434, so nothing
    // changes. Because a write only happens when the value grows, the resulting recomposition
    // cannot lead to another write of the same value.
    if (bottom > mViewMaxHeight.floatValue) {
        mViewMaxHeight.floatValue = bottom
    }
}

/**
 * One privilege row: a 64 dp rounded card with a 44 dp icon on the left and title and description
 * text on the right.
 */
@Composable
fun ProPrivilegeItem(
    title: String,
    desc: String,
    iconRes: Int,
    showTag: Boolean = false,
) {
    Row(
        modifier =
            Modifier
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .height(64.dp)
                .background(proSurfaceColor()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier =
                Modifier
                    .padding(start = 14.dp)
                    .size(44.dp),
            contentScale = ContentScale.FillBounds,
        )

        // Weight 1f gives the text column all the width left after the icon and paddings.
        Column(
            modifier =
                Modifier
                    .padding(start = 20.dp, end = 14.dp)
                    .weight(1f),
        ) {
            // The tagged variant wraps the title in a Row so the 76 by 16 dp tag image follows it
            // on the same line. The title style is the same in both branches.
            if (showTag) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        style =
                            customTextStyle(
                                proItemTitleColor(),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 20.sp,
                            ),
                    )

                    Image(
                        painter = painterResource(R.mipmap.Z),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .padding(start = 6.dp)
                                .width(76.dp)
                                .height(16.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            } else {
                Text(
                    text = title,
                    style =
                        customTextStyle(
                            proItemTitleColor(),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp,
                        ),
                )
            }

            // The description always shows, 2 dp under the title, in a smaller lighter style.
            Text(
                text = desc,
                modifier = Modifier.padding(top = 2.dp),
                style =
                    customTextStyle(
                        proItemDescColor(),
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    ),
            )
        }
    }
}
