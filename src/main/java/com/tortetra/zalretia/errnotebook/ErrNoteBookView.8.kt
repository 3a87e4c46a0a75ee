package com.tortetra.zalretia.errnotebook

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_back
import zalretia.shareui.generated.resources.share_ui_ic_delete_round

/**
 * Bottom sheet showing a poem over a dimmed full-screen scrim. Only the close icon calls
 * onCloseClick; the scrim itself has no click handler, so tapping outside the sheet does not
 * dismiss it.
 */
@Composable
fun ErrNoteBookPoetryDialog(
    fontFamily: FontFamily?,
    ui: ErrNoteBookPoetryDialogUi,
    onCloseClick: () -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.64f)),
        contentAlignment = Alignment.BottomCenter
    ) {
        val scroll = rememberScrollState()
        AnimatedVisibility(
            visible = true,
            enter = scaleIn(
                initialScale = 0.5f,
                animationSpec = tween(500, easing = FastOutSlowInEasing)
            ) + fadeIn(
                initialAlpha = 0f,
                animationSpec = tween(300)
            ),
            exit = scaleOut(
                targetScale = 0.5f,
                animationSpec = tween(500, easing = FastOutSlowInEasing)
            ) + fadeOut(
                targetAlpha = 0f,
                animationSpec = tween(300)
            ),
            modifier = Modifier
                .animateContentSize(animationSpec = tween(500))
                .align(Alignment.BottomCenter)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    // Swallow taps on the sheet so they do not reach the scrim behind it
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {}
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFCFCCFC),
                                Color(0xFFFFFFFF)
                            )
                        )
                    )
            ) {
                // The scroll wraps the navigation-bar padding, so the bottom inset scrolls with
                // the content instead of staying fixed under it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scroll)
                        .navigationBarsPadding()
                ) {
                    // The icon is drawn before the text column, so it is listed first inside the
                    // Box.
                    Image(
                        painter = painterResource(Res.drawable.share_ui_ic_delete_round),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 10.dp, end = 10.dp)
                            .size(21.dp)
                            .clickableNoRipple { onCloseClick() }
                    )
                    // The 28dp top padding leaves room for the close icon, which sits 10dp from
                    // the top and is 21dp tall (31dp in all), so the title starts just below the
                    // icon's row.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 28.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = ui.title,
                            style = commonTextStyle(
                                fontSize = 20.sp,
                                lineHeightSP = 28.sp,
                                fontWeight = FontWeight.Bold,
                                color = color_111,
                                fontFamily = fontFamily
                            )
                        )
                        // A blank author line is left out entirely, so its 2dp top gap disappears
                        // with it.
                        if (ui.authorLine.isNotBlank()) {
                            Text(
                                text = ui.authorLine,
                                style = commonTextStyle(
                                    fontSize = 14.sp,
                                    lineHeightSP = 20.sp,
                                    color = color_111,
                                    fontFamily = fontFamily
                                ),
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                        // The white card is inset 16dp from each side of the sheet and starts 20dp
                        // below the title block.
                        Box(
                            modifier = Modifier
                                .padding(start = 16.dp, end = 16.dp, top = 20.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Each line is its own centred Text. With a 40sp line height plus
                                // 6dp spacing, rows sit at least about 46dp apart. If lines is
                                // empty, the white card still shows, holding only its 16dp
                                // padding.
                                ui.lines.forEach { line ->
                                    Text(
                                        text = line,
                                        style = commonTextStyle(
                                            fontSize = 18.sp,
                                            lineHeightSP = 40.sp,
                                            color = color_111,
                                            fontFamily = fontFamily
                                        ).copy(
                                            letterSpacing = 2.sp,
                                        ),
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Title bar with a back button. Its text style comes from the controller, not from a fontFamily
 * argument.
 */
@Composable
private fun ErrNoteBookTitleBar(
    controller: ShareUiErrNotebookController,
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The tap target is the full 44dp bar height and 32dp wide, much larger than the 10x20dp
        // icon, so the back arrow is easy to hit.
        Box(
            modifier = Modifier.align(Alignment.CenterStart).width(32.dp).fillMaxHeight().clickableNoRipple(onBackClick),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier.width(10.dp).height(20.dp).align(Alignment.CenterStart)
            )
        }
        // The title is centred on the full bar width, not on the space to the right of the back
        // button. That keeps it visually centred whatever the button's width.
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            style = errNotebookTextStyle(controller, 18.sp, color_333, 25.sp, FontWeight.Bold),
        )
    }
}
