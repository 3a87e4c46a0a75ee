/*
 * Shows a full-screen pro-purchase dialog built from a GlobalDialogContent.ProBuyDialogContent,
 * but only while GlobalDialogController.contentFlow holds a non-null value. A dimmed scrim fills
 * the screen and swallows taps. Inside it, a ConstraintLayout draws a gradient card behind a
 * column holding an icon, a title with a highlighted word, an optional description and a confirm
 * button, plus a close icon in the corner. On all three exits (close icon, back press and the
 * button), GlobalDialogController.dismiss() runs before the content callback: the close icon and
 * back press call onCancel, and the button calls onConfirm.
 */
package com.tortetra.navigation.compose.globaldialog

import com.tortetra.navigation.R
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.util.DebugLogger
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.ButtonColorEnd
import com.tortetra.ui.theme.ButtonColorStart
import com.tortetra.ui.theme.TextColorPrimary
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle

@Composable
fun ProBuyDialog(content: GlobalDialogContent.ProBuyDialogContent) {
    // Builds a Coil image loader with debug logging and one animated-image decoder; only the
    // AsyncImage branch below uses it, so static icons never touch it.
    val imageLoader = ImageLoader(LocalContext.current).newBuilder()
        .logger(DebugLogger())
        .components {
            // From API 28 (P), Coil's AnimatedImageDecoder can use the platform ImageDecoder;
            // below that level the GifDecoder factory is registered instead, so animated icons
            // still decode on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(AnimatedImageDecoder.Factory())
            } else {
                add(GifDecoder.Factory())
            }
        }.build()
    // Collecting the controller's flow makes this composable recompose when the global dialog
    // content changes. The value is only tested for null further down; everything actually drawn
    // comes from the content parameter.
    val currentContent by GlobalDialogController.contentFlow.collectAsState()
    // Keyed on content, so the same lambda survives recompositions and is rebuilt only when a new
    // content object arrives; BackHandler therefore always calls the current content's onCancel.
    val onDismiss = remember(content) {
        {
            GlobalDialogController.dismiss()
            content.onCancel()
        }
    }
    // A back press acts like the close button: it dismisses the dialog and fires onCancel.
    BackHandler(onBack = onDismiss)
    // The whole title is appended first, and then a colour span is laid over the first occurrence
    // of titleHighlightText. For example, title "Unlock Pro now" with highlight "Pro" gives index
    // 7, so the span covers 7 to 10. A null or empty highlight, or one not found (indexOf returns
    // -1), leaves the title unstyled.
    val title = buildAnnotatedString {
        append(content.title)
        content.titleHighlightText
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                // The span is bounded by the title's own indices, which is only valid because the
                // annotated string holds exactly content.title and nothing was appended before it.
                content.title.indexOf(it).takeIf { index -> index >= 0 }
                    ?.also { startIndex ->
                        addStyle(
                            style = SpanStyle(color = content.titleHighlightColor),
                            start = startIndex,
                            end = startIndex + it.length
                        )
                    }
            }
    }
    // When the flow holds null, nothing below is composed. BackHandler above is registered outside
    // this check, so it stays registered either way.
    if (currentContent != null) {
        // 全屏遮罩，拦截点击事件
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickableNoRipple { /* 消费点击事件，防止穿透 */ }
                .background(Color(0x99000000)),
            contentAlignment = Alignment.Center
        ) {

            // 创建ConstraintLayout
            ConstraintLayout(
                modifier = Modifier
                    .padding(horizontal = 48.dp)
                    .fillMaxWidth()
                    .wrapContentHeight()
            ) {
                // 创建约束引用
                val (container, body, close) = createRefs()
                // 科技梯度背景设计，顶部相对内容下移，图标可超出背景
                Box(
                    modifier = Modifier
                        .clip(
                            RoundedCornerShape(
                                topStart = 16.dp,
                                topEnd = 16.dp,
                                bottomStart = 0.dp,
                                bottomEnd = 0.dp
                            )
                        )
                        .constrainAs(container) {
                            // The gradient starts topSpace dp below the top of the body
                            // and stretches to the body's sides and bottom, so the icon at the top
                            // of the body can rise above the coloured background. Its size follows
                            // the body through fillToConstraints.
                            top.linkTo(body.top, margin = content.topSpace.dp)
                            start.linkTo(body.start)
                            end.linkTo(body.end)
                            bottom.linkTo(body.bottom)
                            width = Dimension.fillToConstraints
                            height = Dimension.fillToConstraints
                        }
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    appTheme.primary,
                                    Color(0x9087F2)
                                )
                            )
                        )
                )

                // 关闭按钮 (右上角)
                Image(
                    painter = painterResource(R.mipmap.ic_close),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .constrainAs(close) {
                                // The close icon is placed 10 dp below the gradient's top rather
                                // than the body's top, so it stays on the coloured card whatever
                                // topSpace is. Horizontally it is pinned 10 dp inside the layout's
                                // end edge.
                                top.linkTo(container.top, margin = 10.dp)
                                end.linkTo(parent.end, margin = 10.dp)
                            }
                            .size(17.dp)
                            .clickableNoRipple {
                                // Same order as onDismiss: the controller is cleared first, then
                                // onCancel runs; the 2 dp padding applied after the click modifier
                                // shrinks only the drawn image, not the 17 dp tap area.
                                GlobalDialogController.dismiss()
                                content.onCancel()
                            }
                            .padding(2.dp)
                )
                // The body is tied only to the parent's top and sides. Because the layout wraps
                // its content height, the body's height decides the layout's height, and the
                // gradient box then takes its bounds from the body.
                Column(
                    modifier =
                        Modifier.constrainAs(body) {
                            top.linkTo(parent.top)
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                        },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // isAnimatePic chooses the path. AsyncImage receives the resource id as its
                    // model and uses the decoder-equipped loader, so animated resources play.
                    // painterResource draws a single static frame. Both paths are sized iconWidth
                    // by iconHeight in dp.
                    if (content.isAnimatePic) {
                        AsyncImage(
                            model = content.iconId,
                            contentDescription = "pic",
                            imageLoader = imageLoader,
                            modifier =
                                Modifier
                                    .width(content.iconWidth.dp)
                                    .height(content.iconHeight.dp)
                        )
                    } else {
                        // painterResource resolves iconId synchronously during composition, so
                        // this branch expects a static drawable resource such as a vector or
                        // bitmap.
                        Image(
                            painter = painterResource(id = content.iconId),
                            contentDescription = "pic",
                            modifier =
                                Modifier
                                    .width(content.iconWidth.dp)
                                    .height(content.iconHeight.dp)
                        )
                    }
                    // 标题文本（高亮关键词）
                    Text(
                        text = title,
                        modifier = Modifier.padding(top = 6.dp),
                        style = customTextStyle(
                            color = TextColorPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 25.sp,
                            textAlign = TextAlign.Center
                        )
                    )
                    // An empty description skips the Text entirely, so its 8 dp top gap and 16 dp
                    // side insets disappear, and the button's 24 dp top padding then sits right
                    // under the title.
                    content.desc
                        .takeIf { it.isNotEmpty() }
                        ?.also { text ->
                            Text(
                                text = text,
                                modifier = Modifier.padding(
                                    start = 16.dp,
                                    top = 8.dp,
                                    end = 16.dp
                                ),
                                textAlign = TextAlign.Center,
                                style = customTextStyle(
                                    color = TextColorPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 20.sp
                                )
                            )
                        }
                    // Confirming dismisses the dialog first and then calls onConfirm.
                    // onCancel is not called on this path.
                    DialogButton(
                        modifier = Modifier.padding(start = 44.dp, top = 24.dp, end = 44.dp),
                        height = 53,
                        text = content.btnText,
                        textStyle = customTextStyle(
                            color = Color(0xFF2F2D28),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        ),
                        backgroundColor = ButtonColorStart,
                        pressBackgroundColor = ButtonColorEnd,
                        onClick = {
                            GlobalDialogController.dismiss()
                            content.onConfirm()
                        }
                    )
                }
            }
        }
    }
}
