/*
 * Builds the pay page's top area: a status-bar background image and a 44dp bar holding a back tap
 * target and the page title. Both children sit in one ConstraintLayout, each bound to a reference
 * from createRefs and a shared constraint instance object. The image's opacity reads
 * statusBarBgAlpha.floatValue during composition, so the caller drives the fade by writing to that
 * state.
 */
package com.tortetra.biz.user.vip.pay

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout

import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.customTextStyle


/**
 * 支付页顶部：状态栏背景图，以及带返回按钮和标题的顶部栏，放在一个 ConstraintLayout 里。
 * statusBarBgAlpha 控制状态栏背景图的透明度。
 */
@Composable
internal fun PayPageTopBar(statusBarBgAlpha: MutableFloatState, modifier: Modifier = Modifier) {
    // fillMaxWidth is chained after the caller's modifier, so callers can add padding or other
    // modifiers while the bar still spans the full available width.
    ConstraintLayout(modifier = modifier.fillMaxWidth()) {
        // Destructuring createRefs yields exactly the two references used below; each child must
        // be bound with constrainAs for the layout to position it.
        val (statusBarBackgroundRef, backButtonBackgroundRef) = createRefs()
        // Crop fills the image bounds and cuts off any overflow. At alpha 0 the image is invisible
        // but still laid out.
        Image(
            painter = painterResource(Res.R.mipmap.pay_status_bar_bg),
            contentDescription = null,
            modifier = Modifier
                .constrainAs(statusBarBackgroundRef, PayPageFullSizeConstraint.instance)
                .alpha(statusBarBgAlpha.floatValue),
            contentScale = ContentScale.Crop
        )
        // The bar's Center alignment centers the title; the back box overrides this with
        // CenterStart.
        Box(
            modifier = Modifier
                .constrainAs(backButtonBackgroundRef, PayPageBelowStatusBarConstraint.instance)
                .height(44.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The 32x44dp tap area, inset 16dp from the start edge, is larger than the 10x20dp
            // icon it holds.
            Box(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .size(width = 32.dp, height = 44.dp)
                    .align(Alignment.CenterStart)
                    .clickableNoRipple(PayPageNavigateBackFirst.instance),
                contentAlignment = Alignment.Center
            ) {
                // The icon has its own handler, separate from the surrounding box's.
                Image(
                    painter = painterResource(Res.R.mipmap.ic_back),
                    contentDescription = "Back",
                    modifier = Modifier
                        .width(10.dp)
                        .height(20.dp)
                        .align(Alignment.CenterStart)
                        .clickableNoRipple(PayPageNavigateBackSecond.instance)
                )
            }
            // The title is centered across the whole bar regardless of the back button's width.
            Text(
                text = getString2(Res.R.string.pay_page_title),
                style = customTextStyle(
                    color = TitleTextColor,
                    fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    lineHeight = 25.sp
                )
            )
        }
    }
}
