/*
 * Shows a modal word card over a dimmed full-screen scrim, with the word, an optional description
 * and, when an audio URL is present, a play control driven by WordRememberViewModel. The card is
 * drawn only while GlobalDialogController.contentFlow holds a non-null value, but its text comes
 * from the content parameter rather than from that flow value. When the composable enters
 * composition, the model loads the audio URL once. Back press, a tap on the scrim and a tap on the
 * small top-end image each call model.release() and then GlobalDialogController.dismiss(), in that
 * order. A looping Lottie animation sits over the play image while model.playing is true.
 */
package com.tortetra.navigation.compose.globaldialog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.navigation.R
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.normalTextStyle

@Composable
fun WordRememberMethodDialog(
    content: GlobalDialogContent.WordRememberMethodDialogContent,
) {
    // The composition is parsed from app assets, with its images resolved under speaker/images,
    // and is remembered across recompositions; only the playback animation further down uses it.
    val composition by rememberLottieComposition(
        spec = LottieCompositionSpec.Asset("speaker/data.json"),
        imageAssetsFolder = "speaker/images"
    )
    // collectAsState without an initial value reads the StateFlow's current value, so the first
    // frame already reflects whether a dialog is active.
    val currentContent by GlobalDialogController.contentFlow.collectAsState()
    val model = viewModel<WordRememberViewModel>()
    // BackHandler intercepts system back for as long as this composable is in composition, even
    // when currentContent is null and nothing is drawn.
    BackHandler {
        model.release()
        GlobalDialogController.dismiss()
    }
    // Because the effect is keyed on Unit, the load runs once when this composable enters
    // composition. A recomposition with a different audioUrl does not trigger another load while
    // the composable stays composed. The load is attempted even when audioUrl fails the blank
    // check below.
    LaunchedEffect(Unit) {
        model.load(
            content.audioUrl
        )
    }
    if (currentContent != null) {
        // The translucent black scrim fills the screen, and a tap anywhere on it outside the card
        // closes the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color(0x99000000))
                .clickableNoRipple {
                    model.release()
                    GlobalDialogController.dismiss()
                },
            contentAlignment = Alignment.Center,
        ) {
            // The empty click handler consumes taps on the card, so they do not fall through to
            // the scrim and close the dialog.
            Box(
                modifier = Modifier
                    .padding(horizontal = 48.dp)
                    .clickableNoRipple { },
                contentAlignment = Alignment.TopCenter
            ) {
                // The 33dp top padding starts the card below the top of this Box, so the image
                // added last at TopCenter overlaps the card's upper edge.
                ConstraintLayout(
                    modifier = Modifier
                        .padding(top = 33.dp)
                        .fillMaxWidth()
                        .wrapContentHeight()
                ) {
                    val (backgroundRef, contentRef) = createRefs()
                    // Linked on all four sides with fillToConstraints, the background stretches to
                    // whatever size the layout gets. The Column, linked only at top, start and
                    // end, decides that height.
                    Image(
                        modifier = Modifier.constrainAs(backgroundRef) {
                            top.linkTo(parent.top)
                            bottom.linkTo(parent.bottom)
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            width = Dimension.fillToConstraints
                            height = Dimension.fillToConstraints
                        },
                        contentDescription = null,
                        painter = painterResource(R.mipmap.n),
                        contentScale = ContentScale.FillBounds
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .constrainAs(contentRef) {
                                top.linkTo(parent.top)
                                start.linkTo(parent.start)
                                end.linkTo(parent.end)
                            },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Modifier order matters here: the first padding acts as a margin, the
                        // 17dp size together with the click handler forms the tap area, and the
                        // inner 2dp padding shrinks the drawn image to 13dp inside that area.
                        Image(
                            modifier = Modifier
                                .align(Alignment.End)
                                .padding(top = 10.dp, end = 10.dp)
                                .size(17.dp)
                                .clickableNoRipple {
                                    model.release()
                                    GlobalDialogController.dismiss()
                                }
                                .padding(2.dp),
                            contentDescription = null,
                            painter = painterResource(R.mipmap.z),
                        )
                        Text(
                            modifier = Modifier
                                .padding(top = 86.dp),
                            text = content.word,
                            textAlign = TextAlign.Center,
                            style = normalTextStyle(
                                color = Color(0xFF0C0C0D),
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 40.sp
                            ),
                        )
                        // Each optional row is left out entirely when its value fails the blank
                        // check, which makes the card shorter.
                        if (!content.desc.isNullOrBlankText()) {
                            Text(
                                modifier = Modifier
                                    .padding(top = 10.dp),
                                text = content.desc!!,
                                style = normalTextStyle(
                                    color = Color(0xFF6C6C6D),
                                    fontSize = 14.sp,
                                    lineHeight = 24.sp
                                )
                            )
                        }
                        if (!content.audioUrl.isNullOrBlankText()) {
                            Box(
                                Modifier
                                    .padding(
                                        top = 28.dp,
                                        bottom = 34.dp
                                    )
                                    .fillMaxWidth()
                                    .height(60.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Tapping calls model.prepare(), and this image stays drawn during
                                // playback.
                                Image(
                                    painter = painterResource(R.mipmap.t0),
                                    contentDescription = "Play",
                                    modifier = Modifier
                                        .width(50.dp)
                                        .height(40.dp)
                                        .clickableNoRipple {
                                            model.prepare()
                                        }
                                )
                                // The animation is drawn after the image, in the same centered Box
                                // and at the same 50 by 40dp size, so it covers the image. It
                                // loops until playing turns false and it leaves composition.
                                if (model.playing.value) {
                                    LottieAnimation(
                                        modifier = Modifier
                                            .width(50.dp)
                                            .height(40.dp),
                                        composition = composition,
                                        iterations = LottieConstants.IterateForever
                                    )
                                }
                            }
                        }
                    }
                }
                // Declared last in the outer Box, this 88 by 137dp image draws above the card at
                // the top center.
                Image(
                    modifier = Modifier
                        .width(88.dp)
                        .height(137.dp),
                    contentDescription = null,
                    painter = painterResource(R.mipmap.w)
                )
            }
        }
    }
}
