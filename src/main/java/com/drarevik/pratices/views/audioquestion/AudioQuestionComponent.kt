/*
 * Renders the audio prompt for a question: a speaker icon, a looping speaker animation shown only
 * while audio plays, and the question text below it. The caller owns both state holders and does
 * the playback; this view only reads them, recomposing when they change, and reports taps through
 * onClick.
 */
package com.drarevik.pratices.views.audioquestion

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle

/**
 * Reading currentQuestion.value and isPlaying.value inside the body makes the view recompose
 * whenever the caller updates either state.
 */
@Composable
fun AudioQuestionView(
    modifier: Modifier = Modifier,
    currentQuestion: MutableState<QuestionBean>,
    isPlaying: MutableState<Boolean>,
    onClick: () -> Unit = {}
) {
    // The composition loads from the app's assets, with its images taken from the speaker/images
    // folder; its value stays null until loading finishes.
    val composition = rememberLottieComposition(
        LottieCompositionSpec.Asset("speaker/data.json"),
        imageAssetsFolder = "speaker/images"
    )
    Box(
        modifier = modifier.padding(top = 40.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The 160 by 60 dp box gives a tap target larger than the 50 by 40 dp icon, and both
            // the box and the icon call the same onClick.
            Box(
                modifier = Modifier.width(160.dp).height(60.dp).clickableNoRipple {
                    onClick()
                },
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.mipmap.t0),
                    contentDescription = "Play",
                    modifier = Modifier.width(50.dp).height(40.dp).clickableNoRipple { onClick() }
                )

                // While playing, the animation is drawn over the static icon at the same size;
                // Int.MAX_VALUE iterations keep it looping until isPlaying turns false and removes
                // it.
                if (isPlaying.value) {
                    LottieAnimation(
                        modifier = Modifier.width(50.dp).height(40.dp),
                        composition = composition.value,
                        iterations = Int.MAX_VALUE,
                    )
                }
            }


            // A null questionDesc shows as empty text, and tapping the text also calls onClick.
            Text(
                text = currentQuestion.value.questionDesc ?: "",
                modifier =
                    Modifier
                        .padding(start = 16.dp, top = 20.dp, end = 16.dp)
                        .wrapContentSize(Alignment.Center)
                        .clickableNoRipple { onClick() },
                style = customTextStyle(color = Color(0xFF4C4C4C), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            )
        }
    }
}
