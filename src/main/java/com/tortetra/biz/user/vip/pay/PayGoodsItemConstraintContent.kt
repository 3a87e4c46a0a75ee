package com.tortetra.biz.user.vip.pay

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet
import com.tortetra.biz.user.R
import com.tortetra.ui.theme.customTextStyle
import kotlinx.coroutines.channels.Channel

class PayGoodsItemConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
    private val goodsInfo: GoodsInfo,
    private val changed: Int
) {
    @Composable
    operator fun invoke() {
        // Written on every composition of this content, before any layout is declared.
        contentTracker.value = Unit
        // Only an unset source is claimed as Content; a source set elsewhere is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears refs from the previous pass so createRefs yields fresh image and text refs each
        // time.
        scope.reset()
        val (image, text) = scope.createRefs()

        with(scope) {
            Image(
                painter = painterResource(R.mipmap.pay_goods_promotion_bg),
                contentDescription = null,
                modifier = Modifier.constrainAs(image) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    bottom.linkTo(parent.bottom)
                    end.linkTo(parent.end)
                    width = Dimension.fillToConstraints
                }
            )

            // No end link: the text sits at the parent's start over the background image, with
            // 10dp padding both sides.
            Text(
                text = goodsInfo.promotionText,
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .constrainAs(text) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                        bottom.linkTo(parent.bottom)
                    }
                    .wrapContentSize(Alignment.CenterStart, false),
                style = customTextStyle(
                    color = Color(0xFFF9F9F9), fontSize = 10.sp, lineHeight = 14.sp
                )
            )
        }

        // Runs after composition is applied, so the container holds the constraints declared
        // above.
        SideEffect {
            // The first pass stores the constraint set, later ones send it through the channel.
            val set = RawConstraintSet(scope.containerObject.clone())
            // trySend never suspends; if the channel is full or closed, this set is dropped.
            if (start.value != null && end.value != null) {
                channel.trySend(set)
            } else {
                start.value = set
                end.value = start.value
            }
        }
    }
}
