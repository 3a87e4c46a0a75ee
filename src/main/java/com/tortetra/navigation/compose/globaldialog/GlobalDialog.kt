/*
 * Renders whichever global dialog the shared GlobalDialogController currently holds, along with
 * the button these dialogs share. GlobalDialog collects the controller's contentFlow and picks one
 * composable for each content subtype. Each dialog shown here collects the same flow again and
 * hides its layer once the flow turns null, so a dialog closes by calling dismiss() on the
 * controller rather than through its own state. Results leave a dialog through callbacks on the
 * content object (onConfirm, onCancel, onDismiss), and each dialog fixes whether a callback runs
 * before or after dismiss(). The print sheet adds a local visibility flag so its 300 ms slide-out
 * can play before dismiss() removes it. DialogButton is the two-layer pressable button used by the
 * badge and bind-tip dialogs.
 */
package com.tortetra.navigation.compose.globaldialog

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.placeholder

import com.tortetra.common.util.getString2
import com.tortetra.navigation.R
import com.tortetra.navigation.util.PrintAdapter
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.H7
import com.tortetra.ui.theme.H7c0
import com.tortetra.ui.theme.Normal
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.getRoundedFontFamily
import com.tortetra.ui.widget.safeNavigationBarsPadding

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GlobalDialog() {
    // collectAsState without an initial value needs a StateFlow, so the first frame already shows
    // the controller's current content and every later emission recomposes this switch.
    val activeDialogContent by GlobalDialogController.instance.contentFlow.collectAsState()

    // Binding the flow value to a local val lets each branch smart-cast it to its subtype. A null
    // value composes nothing, so no scrim or dialog layer sits over the screen.
    when (val content = activeDialogContent) {
        null -> {}
        is GlobalDialogContent.BadgeDialogContent -> {
            BadgeDialogContent(content = content)
        }

        is GlobalDialogContent.PrintDialogContent -> {
            PrintDialogContent(content = content)
        }

        is GlobalDialogContent.BindTipDialogContent -> {
            BindTipDialog(content = content)
        }

        is GlobalDialogContent.PracticeDialogContent -> {
            PracticeDialog(content = content)
        }

        is GlobalDialogContent.PracticeDoneDialogContent -> {
            PracticeDoneDialog(content = content)
        }

        is GlobalDialogContent.WordRememberMethodDialogContent -> {
            WordRememberMethodDialog(content = content)
        }

        is GlobalDialogContent.ProBuyDialogContent -> {
            ProBuyDialog(content = content)
        }

        is GlobalDialogContent.UploadBookDialogContent -> {
            UploadBookDialog(content = content)
        }

        is GlobalDialogContent.CommonVerifyDialogContent -> {
            CommonVerifyDialog(content = content)
        }

        is GlobalDialogContent.BindPhoneDialogContent -> {
            BindPhoneDialog(content = content)
        }

        is GlobalDialogContent.AppGuideDialogContent -> {
            AppGuideDialog(content)
        }
    }
}

@Composable
fun PrintDialogContent(content: GlobalDialogContent.PrintDialogContent) {
    // Reads the flow again instead of relying on the content parameter, so the scrim's
    // AnimatedVisibility can react when the controller is cleared.
    val currentDialog by GlobalDialogController.instance.contentFlow.collectAsState()
    // Drives only the inner sheet, separately from the scrim. Setting it to false starts the 300
    // ms slide-out while the scrim and the controller content are still present.
    val isShowDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // onDismiss runs when this content leaves composition, which happens once the controller is
    // cleared.
    DisposableEffect(content) {
        onDispose { content.onDismiss() }
    }

    // Keyed on the current content, so a new content object restarts the effect. The sheet starts
    // sliding up 200 ms after the content arrives, once the scrim is already showing.
    LaunchedEffect(currentDialog) {
        // Any non-null content raises the sheet.
        if (currentDialog != null) {
            delay(200)
            isShowDialog.value = true
        }
    }

    // Intercepts system back while this sheet is composed. It first hides the sheet, then waits
    // 300 ms, the length of the slide-out tween, before clearing the controller. Calling dismiss()
    // at once would remove this composable before the slide finished.
    BackHandler {
        isShowDialog.value = false
        scope.launch {
            delay(300)
            GlobalDialogController.instance.dismiss()
        }
    }

    // The scrim layer uses AnimatedVisibility's default enter and exit transitions, while the
    // sheet inside uses its own vertical slide.
    AnimatedVisibility(
        visible = currentDialog != null,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color(0x99000000))
                .clickableNoRipple {
                    // Tapping the scrim follows the same hide, wait 300 ms, then dismiss order as
                    // the back handler.
                    isShowDialog.value = false
                    scope.launch {
                        delay(300)
                        GlobalDialogController.instance.dismiss()
                    }
                },
            contentAlignment = Alignment.BottomCenter
        ) {
            // Both slide lambdas return fullHeight, so the sheet enters from one full height below
            // its resting place and leaves the same way. Because the parent Box aligns to
            // BottomCenter, this is the bottom edge of the screen.
            AnimatedVisibility(
                visible = isShowDialog.value,
                enter = slideInVertically(
                    animationSpec = tween(durationMillis = 300),
                ) { fullHeight -> fullHeight },
                exit = slideOutVertically(
                    animationSpec = tween(durationMillis = 300),
                ) { fullHeight -> fullHeight }
            ) {
                // The background is applied before safeNavigationBarsPadding, so the gradient also
                // fills the navigation-bar inset while the content stays above it. Only the top
                // two corners are rounded.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .clip(
                            RoundedCornerShape(
                                topStart = 20.dp,
                                topEnd = 20.dp,
                                bottomEnd = 0.dp,
                                bottomStart = 0.dp
                            )
                        )
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFFEAEAFF),
                                    Normal,
                                )
                            ),
                        )
                        .safeNavigationBarsPadding()
                        .padding(top = 22.dp)
                ) {
                    Text(
                        text = getString2(Res.R.string.print_dialog_title),
                        style = customTextStyle(
                            color = H7,
                            textSize = 17.sp,
                            lineHeight = 24.sp,
                        ),
                    )

                    Row(
                        modifier = Modifier
                            .padding(top = 20.dp)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier
                                .padding(bottom = 20.dp)
                        ) {
                            // Direct print. launch returns at once, so the sheet is hidden and
                            // print() is called in this same click, and dismiss() follows 300 ms
                            // later. If the system service is not a PrintManager, the safe cast
                            // gives null and nothing is printed, but the sheet still closes.
                            Image(
                                painter = painterResource(id = R.mipmap.ic_print_direct),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(50f.dp)
                                    .clickableNoRipple {
                                        isShowDialog.value = false
                                        scope.launch {
                                            delay(300)
                                            GlobalDialogController.instance.dismiss()
                                        }
                                        val printManager =
                                            context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                                        val adapter =
                                            PrintAdapter(context, content.bitmaps)
                                        printManager?.print(
                                            "print",
                                            adapter,
                                            PrintAttributes.Builder()
                                                .build()
                                        )
                                    }
                            )

                            Text(
                                text = getString2(Res.R.string.print_direct),
                                modifier = Modifier
                                    .padding(top = 7.dp),
                                style = customTextStyle(
                                    color = H7c0,
                                    textSize = 14.sp,
                                    lineHeight = 20.sp,
                                ),
                            )
                        }

                        // Keeps the two options 80 dp apart. The Row centers the pair as a group.
                        Spacer(modifier = Modifier.width(80.dp))

                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier
                                .padding(bottom = 20.dp)
                        ) {
                            // Custom print runs the whole sequence inside one coroutine: print()
                            // is called first, and only then is the sheet hidden, followed by
                            // dismiss() 300 ms later. With the direct option, hiding is started
                            // before print() is called.
                            Image(
                                painter = painterResource(id = R.mipmap.ic_print_custom),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(50f.dp)
                                    .clickableNoRipple {
                                        scope.launch {
                                            val printManager =
                                                context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                                            printManager?.print(
                                                "print",
                                                PrintAdapter(context, content.bitmaps),
                                                PrintAttributes.Builder()
                                                    .build()
                                            )
                                            isShowDialog.value = false
                                            delay(300)
                                            GlobalDialogController.instance.dismiss()
                                        }
                                    }
                            )
                            Text(
                                text = getString2(Res.R.string.print_custom),
                                modifier = Modifier
                                    .padding(top = 7.dp),
                                style = customTextStyle(
                                    color = H7c0,
                                    textSize = 14.sp,
                                    lineHeight = 20.sp,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun BadgeDialogContent(content: GlobalDialogContent.BadgeDialogContent) {
    // showLight is set only when the icon loads successfully. showIcon is set on both success and
    // error. isIconLoadingErr tells the icon effect which way to reveal the icon.
    val showLight = remember { mutableStateOf(false) }
    val showIcon = remember { mutableStateOf(false) }
    val isIconLoadingErr = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // The glow starts at 10% size and grows to full size. It gets its rotation from lightRotation
    // once the growth finishes.
    val lightScale = remember { Animatable(0.1f) }
    val lightRotation = remember { Animatable(0f) }

    val iconAlpha = remember { Animatable(0f) }
    // The icon starts fully transparent at 80% size. Because graphicsLayer alpha applies to the
    // whole AsyncImage, the placeholder is invisible as well until the load ends.
    val iconScale = remember { Animatable(0.8f) }

    // Runs in order: a 500 ms scale-up, then rotation. The infiniteRepeatable animateTo never
    // returns, so this coroutine keeps the glow spinning until the effect leaves composition.
    LaunchedEffect(showLight.value) {
        if (showLight.value) {
            lightScale.animateTo(1.0f, animationSpec = tween(500))
            // Each 5000 ms linear cycle turns from 0 to 360 degrees and then restarts at 0. Since
            // 0 and 360 look the same, the turn appears continuous. It is applied as rotationY, so
            // the glow turns about its vertical axis rather than in the screen plane.
            lightRotation.animateTo(
                360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(5000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            )
        }
    }
    LaunchedEffect(showIcon.value) {
        if (showIcon.value) {
            // onError sets the error flag in the same callback as showIcon, and this effect only
            // starts after the next recomposition, so the flag is already true here. On error the
            // icon snaps to full opacity and size with no animation.
            if (isIconLoadingErr.value) {
                iconAlpha.snapTo(1f)
                iconScale.snapTo(1f)
            } else {
                // Launching alpha and scale separately makes them run at the same time with
                // Animatable's default spring. Awaiting them one after another in the effect would
                // fade first and scale second.
                scope.launch { iconAlpha.animateTo(1f) }
                scope.launch { iconScale.animateTo(1f) }
            }
        }
    }

    // Reads .value directly instead of delegating with by. Either way, a new emission recomposes
    // this composable.
    val globalDialogData =
        GlobalDialogController.instance.contentFlow.collectAsState().value

    // The whole layer, including the scrim that consumes taps, exists only while the controller
    // holds content.
    if (globalDialogData != null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color(0x99000000))
                .clickableNoRipple {
                    // Cancel paths dismiss first and then call onCancel. The confirm button
                    // calls onConfirm first and then dismisses.
                    GlobalDialogController.instance.dismiss()
                    content.onCancel()
                },
            contentAlignment = Alignment.TopCenter
        ) {
            // The glow appears only after a successful icon load, so a failed load shows the card
            // and icon without it.
            if (showLight.value) {
                Image(
                    painter = painterResource(id = R.mipmap.img_badge_light),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 240.dp)
                        .size(220.dp)
                        .graphicsLayer {
                            scaleX = lightScale.value
                            scaleY = lightScale.value
                            rotationY = lightRotation.value
                        }
                )
            }
            // The layout depends on fixed top offsets. The glow spans 240 to 460 dp and the icon
            // spans 270 to 430 dp, so both are centered at 350 dp. The card starts at 359 dp, so
            // the icon overlaps it by 71 dp. The icon is declared after this Column, so it draws
            // on top of the card.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .padding(start = 48.dp, top = 359.dp, end = 48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Normal)
            ) {
                Image(
                    painter = painterResource(id = Res.R.mipmap.ic_dialog_close),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(top = 10.dp, end = 10.dp)
                        .size(17.dp)
                        .padding(2.dp)
                        .clickableNoRipple {
                            GlobalDialogController.instance.dismiss()
                            content.onCancel()
                        }
                )

                // A badge with no name shows an empty title line, which still keeps its 52 dp top
                // padding.
                Text(
                    text = content.badge.badgeName ?: "",
                    modifier = Modifier
                        .padding(top = 52.dp),
                    style = customTextStyle(
                        color = H7,
                        textSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 28.sp,
                    ),
                )
                Text(
                    text = getString2(Res.R.string.badge_dialog_subtitle),
                    modifier = Modifier
                        .padding(top = 2.dp),
                    style = customTextStyle(
                        color = Color(0xFF6C6C6D),
                        textSize = 14.sp,
                        lineHeight = 24.sp,
                    ),
                )
                Row(
                    modifier = Modifier
                        .padding(top = 14.dp, bottom = 30.dp, start = 24.dp, end = 24.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DialogButton(
                        modifier = Modifier.weight(1f),
                        height = 37,
                        topOffset = 3,
                        circleRadius = 11,
                        text = getString2(Res.R.string.badge_dialog_cancel),
                        textStyle = customTextStyle(
                            color = Color(0xFFA8AEBC),
                            textSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp,
                        ),
                        pressBackgroundColor = Color(0xFFD0D5E1),
                        backgroundColor = Color(0xFFF5F7FB),
                    ) {
                        GlobalDialogController.instance.dismiss()
                        content.onCancel()
                    }
                    // The gap between the buttons is always 22 dp wide. The 2 dp spacer inside it
                    // does not change that width.
                    Box(modifier = Modifier.width(22.dp)) {
                        if (showIcon.value) {
                            Spacer(modifier = Modifier.width(2.dp))
                        }
                    }
                    DialogButton(
                        modifier = Modifier.weight(1f),
                        height = 37,
                        topOffset = 3,
                        circleRadius = 11,
                        text = getString2(Res.R.string.badge_dialog_confirm),
                        textStyle = customTextStyle(
                            color = Normal,
                            textSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp,
                        ),
                    ) {
                        // onConfirm receives the medal before the controller is cleared.
                        content.onConfirm(content.badge)
                        GlobalDialogController.instance.dismiss()
                    }
                }
            }

            // The request shows a placeholder while loading and crossfades to the loaded image.
            // Because of iconAlpha, that placeholder stays hidden until success or error flips
            // showIcon.
            val group = ImageRequest.Builder(LocalContext.current)
                .data(content.badge.badgeIconUrl)
                .crossfade(true)
                .placeholder(R.mipmap.img_badge_placeholder)
                .build()

            // The success and error callbacks are the only places that start the badge animations.
            // While the image is still loading, only the card and scrim are visible.
            AsyncImage(
                model = group,
                contentDescription = "",
                modifier = Modifier
                    .padding(top = 270.dp)
                    .size(160.dp)
                    .graphicsLayer {
                        alpha = iconAlpha.value
                        scaleX = iconScale.value
                        scaleY = iconScale.value
                    },
                onSuccess = {
                    showLight.value = true
                    showIcon.value = true
                },
                onError = {
                    isIconLoadingErr.value = true
                    showIcon.value = true
                }
            )
        }
    }
}

/**
 * Two-layer button: a bottom layer and a top layer that sinks by [topOffset] while pressed.
 * When [isEnable] is false, taps within 800 ms of the last handled tap are ignored.
 */
@Composable
fun DialogButton(
    modifier: Modifier = Modifier,
    height: Int,
    topOffset: Int = 5,
    circleRadius: Int = 16,
    text: String,
    textStyle: TextStyle = customTextStyle(
        color = Color.White,
        textSize = 16.sp,
        fontWeight = FontWeight.Bold,
    ),
    pressBackgroundColor: Color = getAppTheme().primary,
    backgroundColor: Color = Color(0xFFA7A3F1),
    borderColor: Color? = null,
    borderWidth: Int = 2,
    isPress: MutableState<Boolean>? = null,
    alterPressBackgroundColor: Color = Color.Transparent,
    alterBackgroundColor: Color = Color.Transparent,
    alterPressTextStyle: TextStyle = customTextStyle(
        color = Color(0xFFA8AEBC),
        textSize = 16.sp,
        fontWeight = FontWeight.Bold,
    ),
    isEnable: Boolean = false,
    onClick: () -> Unit,
) {
    // Local press state for the sinking animation. It is separate from the optional isPress
    // parameter, which only picks between the normal and alternate colors.
    val isPressed = remember { mutableStateOf(false) }
    // Starts at 0, so the first tap always passes the 800 ms check.
    var lastTapTime by remember { mutableLongStateOf(0L) }

    // Moves the top layer down by topOffset while pressed and back to 0 on release, each over 200
    // ms. The third positional argument is the animation label.
    val animateValue = animateDpAsState(
        targetValue = if (isPressed.value) topOffset.dp else 0.dp,
        animationSpec = tween(durationMillis = 200),
        "",
    )

    Box(
        modifier = modifier
            .height(height.dp)
            .pointerInput(Unit) {
                // pointerInput keyed on Unit is never restarted by recomposition, so onTap keeps
                // the isEnable and onClick values captured at first composition. tryAwaitRelease
                // returns on both release and cancel, so the sunk state always clears.
                detectTapGestures(
                    onPress = {
                        isPressed.value = true
                        tryAwaitRelease()
                        isPressed.value = false
                    },
                    onTap = {
                        if (isEnable) {
                            onClick()
                        } else {
                            val currentTime = System.currentTimeMillis()
                            // The check is strictly greater than 800 ms. With the last handled tap
                            // at 1000 ms, a tap at 1500 ms is dropped (500 ms) and a tap at 1801
                            // ms runs (801 ms). Dropped taps do not update lastTapTime, so the 800
                            // ms window is always counted from the last handled tap.
                            if (currentTime - lastTapTime > 800) {
                                lastTapTime = currentTime
                                onClick()
                            }
                        }
                    }
                )
            }
    ) {
        // The bottom layer fills the box from topOffset down to the full height. With height 37
        // and topOffset 3, the top layer at rest covers 0 to 34 dp, leaving a 3 dp ledge of this
        // layer visible. When pressed, the top layer moves to cover 3 to 37 dp and hides the
        // ledge.
        Spacer(
            modifier = Modifier
                .padding(top = topOffset.dp)
                .clip(RoundedCornerShape(circleRadius.dp))
                .fillMaxSize()
                .background(color = if (isPress != null && !isPress.value) alterPressBackgroundColor else pressBackgroundColor)
        )
        // The alternate colors and text style apply only when isPress is supplied and false. A
        // null isPress always uses the normal set. The border is 0 dp wide unless borderColor is
        // given, and wrapContentSize centers the text inside the fixed-height top layer.
        Text(
            text = text,
            style = if (isPress != null && !isPress.value) alterPressTextStyle else textStyle,
            modifier = Modifier
                .padding(top = animateValue.value)
                .clip(RoundedCornerShape(circleRadius.dp))
                .background(
                    color = if (isPress != null && !isPress.value) alterBackgroundColor else backgroundColor
                )
                .border(
                    width = (if (borderColor != null) borderWidth else 0).dp,
                    color = borderColor ?: pressBackgroundColor,
                    shape = RoundedCornerShape(circleRadius.dp)
                )
                .fillMaxWidth()
                .height((height - topOffset).dp)
                .wrapContentSize(Alignment.Center),
        )
    }
}

@Composable
fun BindTipDialog(content: GlobalDialogContent.BindTipDialogContent) {
    val currentDialog by GlobalDialogController.instance.contentFlow.collectAsState()
    // Like the badge dialog, this full-screen layer exists only while the controller holds
    // content.
    if (currentDialog != null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color(0x99000000))
                .clickableNoRipple {
                    // In this dialog the scrim, close icon and cancel button only dismiss. Only
                    // the confirm button calls onConfirm.
                    GlobalDialogController.instance.dismiss()
                },
            contentAlignment = Alignment.Center
        ) {
            // The card is pushed 66 dp down, and the 133 dp illustration is drawn after it, so the
            // illustration covers the card's top 67 dp. The card's title padding of 42 dp begins
            // below the close icon inside that covered area.
            Box(
                modifier = Modifier
                    .padding(horizontal = 48.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .padding(top = 66.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Normal)
                ) {
                    Image(
                        painter = painterResource(id = Res.R.mipmap.ic_dialog_close),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.End)
                            .padding(top = 12.dp, end = 12.dp)
                            .size(17.dp)
                            .padding(2.dp)
                            .clickableNoRipple {
                                GlobalDialogController.instance.dismiss()
                            },
                    )

                    // The highlight covers the character indices from 6 up to, but not including,
                    // 10 of the resolved string. These indices are fixed, so the highlighted
                    // characters depend on the text of each translation of that resource.
                    Text(
                        text = getString2(Res.R.string.bind_tip_title).run {
                            val text = this
                            buildAnnotatedString {
                                append(text)
                                addStyle(
                                    style = SpanStyle(
                                        color = getAppTheme().primary,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = getRoundedFontFamily()
                                    ),
                                    start = 6,
                                    end = 10
                                )
                            }
                        },
                        modifier = Modifier
                            .padding(top = 42.dp, start = 18.dp, end = 18.dp),
                        style = customTextStyle(
                            color = Color(0xFF0C0C0D),
                            textSize = 17.sp,
                            lineHeight = 20.sp,
                        ),
                    )

                    Text(
                        text = getString2(Res.R.string.bind_tip_message),
                        modifier = Modifier
                            .padding(top = 10.dp, start = 18.dp, end = 18.dp)
                            .fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = customTextStyle(
                            color = Color(0xFF6C6C6D),
                            textSize = 14.sp,
                            lineHeight = 24.sp,
                        ),
                    )

                    Row(
                        modifier = Modifier
                            .padding(top = 28.dp, start = 24.dp, end = 24.dp)
                            .fillMaxWidth()
                    ) {
                        DialogButton(
                            modifier = Modifier.weight(1f),
                            height = 37,
                            topOffset = 3,
                            circleRadius = 11,
                            text = getString2(Res.R.string.bind_tip_cancel),
                            textStyle = customTextStyle(
                                color = Color(0xFFA8AEBC),
                                textSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 20.sp,
                            ),
                            pressBackgroundColor = Color(0xFFD0D5E1),
                            backgroundColor = Color(0xFFF5F7FB),
                        ) {
                            GlobalDialogController.instance.dismiss()
                        }

                        Spacer(modifier = Modifier.width(22.dp))

                        DialogButton(
                            modifier = Modifier.weight(1f),
                            height = 37,
                            topOffset = 3,
                            circleRadius = 11,
                            text = getString2(Res.R.string.bind_tip_confirm),
                            textStyle = customTextStyle(
                                color = Normal,
                                textSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 20.sp,
                            ),
                        ) {
                            // onConfirm runs before dismiss(), so the callback sees the controller
                            // still holding this content, matching the badge dialog's confirm
                            // order.
                            content.onConfirm()
                            GlobalDialogController.instance.dismiss()
                        }
                    }

                    // Bottom margin below the buttons inside the rounded card. Without it, the
                    // buttons would sit on the card's bottom edge.
                    Spacer(modifier = Modifier.height(24.dp))
                }

                Image(
                    painter = painterResource(id = Res.R.mipmap.img_bind_tip),
                    contentDescription = null,
                    modifier = Modifier
                        .size(133.dp),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}
