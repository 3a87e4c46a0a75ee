/*
 * Draws full-screen guide screens shown through GlobalDialogController, with one layout per
 * GuideType. AppGuideDialog watches the controller's content flow and draws nothing while it is
 * null. Otherwise it picks one of four views by the guide type of the content passed in. Each view
 * stacks a cropped illustration, a title image, a close icon, a line of text and a DialogButton in
 * a Box, and both the icon and the button call onConfirm. AppGuideDialog wraps that callback so
 * the controller is dismissed before content.onConfirm receives the guide type.
 */
package com.tortetra.navigation.compose.globaldialog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.util.getString2
import com.tortetra.navigation.R
import com.tortetra.navigation.R as RR
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding

/**
 * Error-book guide. Only the close icon is aligned, so every other child sits at the Box's default
 * top-start corner and its top padding alone places it vertically: title image at 139dp, text at
 * 538dp and button at 638dp from the top of the padded area.
 */
@Composable
fun AppErrGuideView(onConfirm: () -> Unit) {
    // The gradient and the click swallower come before safeNavigationBarsPadding, so they span the
    // Box's full bounds, while the children are placed inside whatever that modifier insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFFEF6ED))))
            // Swallows clicks so they don't reach what lies behind the guide
            .clickableNoRipple { }
            .safeNavigationBarsPadding()
    ) {
        // ContentScale.Crop fills the full-width by 667dp box and cuts off whichever edges of the
        // picture don't match that box's aspect ratio. The text at 538dp and the button at 638dp
        // are drawn over this image.
        Image(
            painterResource(R.mipmap.e), "",
            Modifier.fillMaxWidth().height(667.dp),
            contentScale = ContentScale.Crop)
        // The top offset of 139dp and the 100dp height are the same in all four guides. Only the
        // width changes: 240dp here, and 280dp, 200dp and 208dp in the others.
        Image(
            painterResource(R.mipmap.f), "",
            Modifier.padding(top = 139.dp).width(240.dp).height(100.dp),
            contentScale = ContentScale.Crop)
        // This is the only child aligned TopEnd: a 29dp tap target, 53dp below the top and 16dp in
        // from the right edge. It calls the same onConfirm as the button, so the caller can't tell
        // closing from confirming.
        Image(
            painterResource(RR.mipmap.I),
            "",
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 53.dp, end = 16.dp)
                .size(29.dp)
                .clickableNoRipple { onConfirm.invoke() },
            contentScale = ContentScale.Crop
        )
        // Starts 100dp above the button's top edge (638 - 538).
        Text(
            getString2(RR.string.p3),
            Modifier.padding(top = 538.dp),
            style = customTextStyle(color = Color(0xFF0F0F38), fontSize = 20.sp)
        )
        // Horizontal padding comes before fillMaxWidth, so the button spans the available width
        // minus 25dp on each side.
        DialogButton(
            Modifier.padding(start = 25.dp, end = 25.dp, top = 638.dp).fillMaxWidth(),
            59,
            5,
            text = getString2(RR.string.Z1),
            textStyle = customTextStyle(color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold),
            onClick = { onConfirm.invoke() }
        )
    }
}

@Composable
fun AppGuideDialog(content: GlobalDialogContent.AppGuideDialogContent) {
    // Only the null check reads this value. The guide drawn and the callback both come from the
    // content parameter, so this shows content's guide even if the controller holds other content.
    // Each emission recomposes this function, and once the value is null nothing is drawn.
    val currentContent by GlobalDialogController.instance.contentFlow.collectAsState()
    // The back handler is registered before the null check below, so it stays active even while
    // the controller has no content. A back press closes the guide exactly as the confirm button
    // does: dismiss first, then onConfirm with the same guide type.
    BackHandler {
        GlobalDialogController.instance.dismiss()
        content.onConfirm(content.guideType)
    }
    if (currentContent == null)
        return
    // Every branch wraps its view's onConfirm in the same two steps, so the icon and the button
    // end the guide the same way. For example, with GuideType.Plan, tapping the icon in
    // AppPlanGuideView dismisses the controller and then passes Plan to content.onConfirm.
    when (content.guideType) {
        GuideType.Daily -> AppDailyGuideView {
            GlobalDialogController.instance.dismiss()
            content.onConfirm(content.guideType)
        }
        GuideType.ErrorBook -> AppErrGuideView {
            GlobalDialogController.instance.dismiss()
            content.onConfirm(content.guideType)
        }
        GuideType.Plan -> AppPlanGuideView {
            GlobalDialogController.instance.dismiss()
            content.onConfirm(content.guideType)
        }
        GuideType.ParentCenter -> AppParentGuideView {
            GlobalDialogController.instance.dismiss()
            content.onConfirm(content.guideType)
        }
    }
}

/**
 * Parent-center guide with the same layout as AppErrGuideView. Only the two images, the 280dp
 * title width and the text resource differ.
 */
@Composable
fun AppParentGuideView(onConfirm: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFFEF6ED))))
            // Swallows clicks so they don't reach what lies behind the guide
            .clickableNoRipple { }
            .safeNavigationBarsPadding()
    ) {
        Image(
            painterResource(R.mipmap.g), "",
            Modifier.fillMaxWidth().height(667.dp),
            contentScale = ContentScale.Crop)
        Image(
            painterResource(R.mipmap.h), "",
            Modifier.padding(top = 139.dp).width(280.dp).height(100.dp),
            contentScale = ContentScale.Crop)
        Image(
            painterResource(RR.mipmap.I),
            "",
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 53.dp, end = 16.dp)
                .size(29.dp)
                .clickableNoRipple { onConfirm.invoke() },
            contentScale = ContentScale.Crop
        )
        // Only this string resource differs from the other guides' text; its position and style
        // are shared.
        Text(
            getString2(RR.string.q3),
            Modifier.padding(top = 538.dp),
            style = customTextStyle(color = Color(0xFF0F0F38), fontSize = 20.sp)
        )
        DialogButton(
            Modifier.padding(start = 25.dp, end = 25.dp, top = 638.dp).fillMaxWidth(),
            59,
            5,
            text = getString2(RR.string.Z1),
            textStyle = customTextStyle(color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold),
            onClick = { onConfirm.invoke() }
        )
    }
}

/**
 * Plan guide with the same layout as AppErrGuideView. Only the two images, the 200dp title width
 * and the text resource differ.
 */
@Composable
fun AppPlanGuideView(onConfirm: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFFEF6ED))))
            // Swallows clicks so they don't reach what lies behind the guide
            .clickableNoRipple { }
            .safeNavigationBarsPadding()
    ) {
        Image(
            painterResource(R.mipmap.i), "",
            Modifier.fillMaxWidth().height(667.dp),
            contentScale = ContentScale.Crop)
        Image(
            painterResource(R.mipmap.j), "",
            Modifier.padding(top = 139.dp).width(200.dp).height(100.dp),
            contentScale = ContentScale.Crop)
        Image(
            painterResource(RR.mipmap.I),
            "",
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 53.dp, end = 16.dp)
                .size(29.dp)
                .clickableNoRipple { onConfirm.invoke() },
            contentScale = ContentScale.Crop
        )
        Text(
            getString2(RR.string.r3),
            Modifier.padding(top = 538.dp),
            style = customTextStyle(color = Color(0xFF0F0F38), fontSize = 20.sp)
        )
        // The label and style are the same in every guide; what the button does depends only on
        // the onConfirm the caller supplies.
        DialogButton(
            Modifier.padding(start = 25.dp, end = 25.dp, top = 638.dp).fillMaxWidth(),
            59,
            5,
            text = getString2(RR.string.Z1),
            textStyle = customTextStyle(color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold),
            onClick = { onConfirm.invoke() }
        )
    }
}

/**
 * Daily guide with the same layout as AppErrGuideView. Only the two images, the 208dp title width
 * and the text resource differ.
 */
@Composable
fun AppDailyGuideView(onConfirm: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFFEF6ED))))
            // Swallows clicks so they don't reach what lies behind the guide
            .clickableNoRipple { }
            .safeNavigationBarsPadding()
    ) {
        Image(
            painterResource(R.mipmap.c), "",
            Modifier.fillMaxWidth().height(667.dp),
        contentScale = ContentScale.Crop)
        Image(
            painterResource(R.mipmap.d), "",
            Modifier.padding(top = 139.dp).width(208.dp).height(100.dp),
            contentScale = ContentScale.Crop)
        // Like the button below, this icon forwards to onConfirm. Inside AppGuideDialog, that
        // means dismiss first, then report GuideType.Daily.
        Image(
            painterResource(RR.mipmap.I),
            "",
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 53.dp, end = 16.dp)
                .size(29.dp)
                .clickableNoRipple { onConfirm.invoke() },
            contentScale = ContentScale.Crop
        )
        Text(
            getString2(RR.string.o3),
            Modifier.padding(top = 538.dp),
            style = customTextStyle(color = Color(0xFF0F0F38), fontSize = 20.sp)
        )
        DialogButton(
            Modifier.padding(start = 25.dp, end = 25.dp, top = 638.dp).fillMaxWidth(),
            59,
            5,
            text = getString2(RR.string.Z1),
            textStyle = customTextStyle(color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold),
            onClick = { onConfirm.invoke() }
        )
    }
}
