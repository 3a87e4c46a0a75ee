/*
 * Draws a goods item's promotion label in a ConstraintLayout, with a background image and the
 * item's promotionText laid over it. The image is linked to all four parent edges and stretched
 * across the layout's width. The text is linked only to the parent's start, top and bottom, so it
 * sits at the start edge and is centered vertically over the image.
 */
package com.tortetra.biz.user.vip.pay

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.tortetra.biz.user.R
import com.tortetra.ui.theme.customTextStyle

/**
 * The promotion label of a goods item: its text over the promotion background.
 */
@Composable
fun PayGoodsPromotion(goodsInfo: GoodsInfo, modifier: Modifier = Modifier) {
    ConstraintLayout(modifier = modifier) {
        // One reference for each child; each reference is bound by exactly one constrainAs call
        // below.
        val (image, text) = createRefs()
        Image(
            painter = painterResource(R.mipmap.pay_goods_promotion_bg),
            contentDescription = null,
            modifier = Modifier.constrainAs(image) {
                top.linkTo(parent.top)
                start.linkTo(parent.start)
                bottom.linkTo(parent.bottom)
                end.linkTo(parent.end)
                // fillToConstraints lets the start and end links decide the width, so the
                // background spans the whole label instead of its intrinsic width.
                width = Dimension.fillToConstraints
            }
        )

        // Declared after the Image, so it is drawn on top of the background.
        Text(
            text = goodsInfo.promotionText,
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .constrainAs(text) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    // With no end link, the text stays at the start edge, and the top and bottom
                    // links center it vertically.
                    bottom.linkTo(parent.bottom)
                }
                .wrapContentSize(Alignment.CenterStart, false),
            style = customTextStyle(
                color = Color(0xFFF9F9F9), fontSize = 10.sp, lineHeight = 14.sp
            )
        )
    }
}
