/*
 * Shows a full-screen modal after a practice session, with a looping Lottie animation, two lines
 * of text, a close icon and a confirm button. On first composition it asks PracticeDoneViewModel
 * to load sign info for the session. The close icon, the confirm button and the system back action
 * all go through the local dismiss function. That function hides the global dialog and then hands
 * the view model's signInfo to the caller's onConfirm. Drawing also depends on
 * GlobalDialogController.contentFlow: while it holds null, nothing below the back handler is
 * rendered.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.secondaryTextColor
import com.tortetra.ui.theme.themeColor

/**
 * Practice completion dialog with like interaction.
 */
@Composable
fun PracticeDoneDialog(
    content: GlobalDialogContent.PracticeDoneDialogContent
) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so the fetched signInfo
    // survives recomposition instead of being recreated each time.
    val viewModel: PracticeDoneViewModel = viewModel()
    // The composition loads asynchronously from the app assets, and images referenced by the JSON
    // are read from the like/images folder.
    val composition by rememberLottieComposition(
        spec = LottieCompositionSpec.Asset("like/data.json"),
        imageAssetsFolder = "like/images"
    )
    // Observed so the early return below can react when the shared dialog state changes to null.
    val dialogContent by GlobalDialogController.contentFlow.collectAsState()

    // The Unit key runs this once per entry into composition, so a later change to sessionId
    // does not refetch.
    LaunchedEffect(Unit) {
        viewModel.fetchSignInfo(content.sessionId)
    }

    // The dialog is hidden before onConfirm runs. signInfo is read at that moment, so it holds
    // whatever fetchSignInfo has produced by then.
    fun dismiss() {
        GlobalDialogController.dismiss()
        content.onConfirm(viewModel.signInfo)
    }

    val onCloseClick: () -> Unit = ::dismiss
    // Registered before the null check, so the back action still runs dismiss during a composition
    // in which dialogContent is null.
    BackHandler(onBack = onCloseClick)

    // A null dialog state means nothing is shown, but the fetch effect and back handler above are
    // already in place.
    if (dialogContent == null) return

    // The empty handler swallows taps on the dimmed scrim, so they neither reach the content
    // beneath nor close the dialog.
    val onBackgroundClick: () -> Unit = { }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickableNoRipple(onClick = onBackgroundClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .clip(RoundedCornerShape(16.dp))
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(listOf(Color(0xFFEAEAFF), themeColor()))
                ),
            contentAlignment = Alignment.TopCenter
        ) {
            // Modifier order matters: size(17.dp) followed by padding(2.dp) shrinks both the drawn
            // icon and its clickable area to 13dp.
            Image(
                painter = painterResource(Res.R.mipmap.z),
                contentDescription = null,
                modifier = Modifier
                    .align(alignment = Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp)
                    .size(17.dp)
                    .padding(2.dp)
                    .clickableNoRipple(onClick = onCloseClick)
            )
            // Offset 51dp from the start edge at 190 by 207dp, so the heading at 170dp overlaps
            // its lower part.
            LottieAnimation(
                composition, modifier = Modifier
                    .align(alignment = Alignment.TopStart)
                    .padding(start = 51.dp)
                    .width(190.dp)
                    .height(207.dp),
                iterations = LottieConstants.IterateForever
            )
            // Children of this Box are stacked by absolute top padding (170, 206 and 256dp) rather
            // than by a Column, so changing one element's height means shifting the offsets below
            // it.
            Text(
                text = getString2(Res.R.string.M9),
                modifier = Modifier.padding(top = 170.dp),
                style = customTextStyle(
                    color = getAppTheme().textColor,
                    fontSize = 24.sp,
                    lineHeight = 30.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = getString2(Res.R.string.O9),
                modifier = Modifier.padding(top = 206.dp),
                style = customTextStyle(color = secondaryTextColor(), fontSize = 16.sp, lineHeight = 30.sp)
            )
            val style = customTextStyle(
                color = themeColor(),
                fontSize = 20.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.Bold
            )
            val onSurfaceClick: () -> Unit = ::dismiss
            // Uses the same dismiss path as the close icon, so confirming and closing both report
            // signInfo to onConfirm.
            DialogButton(
                modifier = Modifier.padding(start = 24.dp, top = 256.dp, end = 24.dp, bottom = 24.dp),
                59,
                text = getString2(Res.R.string.N9),
                textStyle = style,
                onClick = onSurfaceClick,
            )
        }
    }
}
