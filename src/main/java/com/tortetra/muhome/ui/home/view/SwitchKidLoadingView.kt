/*
 * Shows a modal dialog that plays the avatar transition while the home screen switches to another
 * child. The dialog always shows the current child's avatar, the selected child's avatar and a
 * looping Lottie animation. When the view model's childDelayDone flag turns true, the effect
 * animates the two avatars. It then clears switchingChild on the view model and resets the
 * animation values. The close icon hands cancellation to the view model.
 */
package com.tortetra.muhome.ui.home.view

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.placeholder
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString2
import com.tortetra.muhome.ui.home.vm.HomeViewModel
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.AvatarBackgroundColor
import com.tortetra.ui.theme.customTextStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SwitchKidLoadingView(viewModel: HomeViewModel) {
    val scope = rememberCoroutineScope()
    val composition by rememberLottieComposition(
        spec = LottieCompositionSpec.Asset(
            "lottie/switchkid/data.json"),
            imageAssetsFolder = "lottie/switchkid/images")
    // An empty handler consumes system back presses while this view is composed, so back does
    // nothing here. With the dialog properties below, the close icon is the only user exit.
    BackHandler {}

    // 已选择用户的大小和左边距的动画状态
    val targetKidSize = remember { Animatable(60f) }
    val targetKidStartPadding = remember { Animatable(120f) }

    // 当前用户的左边距和透明度的动画状态
    val sourceKidStartPadding = remember { Animatable(0f) }
    val sourceKidAlpha = remember { Animatable(1f) }
    // Reading the state here subscribes this composable to it, and passing it as the effect key
    // restarts the effect each time the flag changes.
    val childDelayDone = viewModel.childDelayDone.value
    LaunchedEffect(childDelayDone) {
        // When the flag is false the effect does nothing, so the avatars stay at their initial
        // values until the view model reports the delay as done.
        if (viewModel.childDelayDone.value) {
            // Each animation is launched into the remembered scope so all four run together over
            // the same 800ms. The effect's own coroutine only waits.
            scope.launch {
                targetKidSize.animateTo(targetValue = 80f, animationSpec = tween(800))
            }
            scope.launch {
                targetKidStartPadding.animateTo(targetValue = 50f, animationSpec = tween(800))
            }
            scope.launch {
                sourceKidStartPadding.animateTo(targetValue = 60f, animationSpec = tween(800))
            }
            scope.launch {
                sourceKidAlpha.animateTo(targetValue = 0f, animationSpec = tween(800))
            }
            // This wait equals the tween length, so switchingChild is cleared only once the
            // avatars reach their end positions. For example, the target grows from 60dp to 80dp
            // while its offset drops from 120dp to 50dp.
            delay(800)
            viewModel.switchingChild.value = false
            // The extra 300ms pause comes before the snap back. The snap ensures a later switch
            // starts again from 60dp, 120dp, 0dp and alpha 1.
            delay(300)
            // Reset the animation states to their initial values
            targetKidSize.snapTo(60f)
            targetKidStartPadding.snapTo(120f)
            sourceKidStartPadding.snapTo(0f)
            sourceKidAlpha.snapTo(1f)
        }
    }
    // An empty dismiss callback plus disabled back and outside dismissal keep the dialog open
    // until its caller stops composing it. usePlatformDefaultWidth false lets the fixed card width
    // below apply.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Clip comes before background, so the vertical gradient is drawn inside the 16dp rounded
        // corners of the 278 by 208 card.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .width(278.dp)
                .height(208.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFE8E6FF),
                            AvatarBackgroundColor,
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // Padding after size shrinks the drawn icon to 13dp while keeping the full 17dp square
            // clickable.
            Image(
                painter = painterResource(Res.R.mipmap.ic_dialog_close),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp)
                    .size(17.dp)
                    .clickableNoRipple {
                        viewModel.cancelChildSwitch()
                    }
                    .padding(2.dp))
            Column(
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The children of this 180 by 130 box overlap at its top start. Their horizontal
                // positions come only from their start padding, which the animations change.
                Box(
                    modifier = Modifier.width(180.dp).height(130.dp)) {
                    // The animation sits 25dp in from the left, is 130dp square and loops without
                    // end.
                    LottieAnimation(
                        composition = composition,
                        modifier = Modifier
                            .padding(start = 25.dp)
                            .size(130.dp), // 控制 Lottie 动画区域大小
                        iterations = LottieConstants.IterateForever,
                    )
                    // A sex value of 1 picks the boy placeholder. Any other value, or no current
                    // child, falls back to the girl placeholder.
                    val child = Interfaces.userProvider.currentChild()
                    val sourceChild = ImageRequest.Builder(LocalContext.current)
                        .data(viewModel.avatarUrl.value)
                        .placeholder(if (child != null && child.sex == 1) Res.R.mipmap.ic_avatar_boy
                        else Res.R.mipmap.ic_avatar_girl)
                        .crossfade(true)
                        .build()
                    // Padding comes before clip and size, so the animated offset moves the whole
                    // 60dp circle. Alpha is applied last and fades the image, background and
                    // border together.
                    AsyncImage(
                        model = sourceChild,
                        contentDescription = null,
                        modifier = Modifier.padding(start = sourceKidStartPadding.value.dp)
                            .clip(CircleShape)
                            .size(60.dp)
                            .background(AvatarBackgroundColor)
                            .border(width = 4.dp, color = Color(0xFFE3E3E3), shape = CircleShape)
                            .alpha(sourceKidAlpha.value),
                        contentScale = ContentScale.Crop
                    )
                    // The target avatar uses the same placeholder rule, applied to the child
                    // selected in the view model rather than the current one.
                    val childInfo = viewModel.selectedChild.value
                    val targetChild = ImageRequest.Builder(LocalContext.current)
                        .data(childInfo?.avatarUrl)
                        .placeholder(if (childInfo != null && childInfo.sex == 1) Res.R.mipmap.ic_avatar_boy
                        else Res.R.mipmap.ic_avatar_girl)
                        .crossfade(true)
                        .build()
                    // This avatar is drawn after the source one, so it lies on top. Its size and
                    // offset are read from the animatables on every frame while they run.
                    AsyncImage(
                        model = targetChild,
                        contentDescription = null,
                        modifier = Modifier.padding(start = targetKidStartPadding.value.dp)
                            .clip(CircleShape)
                            .size(targetKidSize.value.dp)
                            .background(AvatarBackgroundColor)
                            .border(width = 4.dp, color = Color(0xFFE3E3E3), shape = CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
                // The loading caption sits under the avatar box, centered by the column.
                Text(text = getString2(Res.R.string.switch_kid_loading),
                    style = customTextStyle(color = Color(0xFF0C0C0D), fontSize = 14.sp, lineHeight = 24.sp))
            }
        }
    }
}
