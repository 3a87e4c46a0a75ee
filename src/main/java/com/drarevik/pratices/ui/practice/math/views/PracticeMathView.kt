/*
 * Draws a math practice screen with a title, a scrollable fill-in question, a confirm button with
 * a fading skip control, and a numeric keypad, all reading and writing state held on
 * MathPracticeViewModel. Keypad taps append to or trim the view model's answer text. An effect
 * keeps confirmEnabled in step with that text, and a confirm tap starts a one-shot star animation
 * and calls viewModel.confirm(). Every size is multiplied by a factor derived from screen height,
 * so the layout shrinks on short screens.
 */
package com.drarevik.pratices.ui.practice.math.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.airbnb.lottie.compose.LottieAnimation
import com.drarevik.pratices.ui.practice.SoundType
import com.drarevik.pratices.ui.practice.math.MathPracticeViewModel
import com.drarevik.pratices.views.NumberKeyboard
import com.drarevik.pratices.views.filltypequestion.FillTypeQuestionComponent
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.simpleClickable
import com.tortetra.ui.theme.SecondaryTextColor
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.appTextStyle

@Composable
fun PracticeMathView(viewModel: MathPracticeViewModel)
{
    // The composition loads asynchronously and its value is null until the asset is parsed, which
    // is why the effect below is keyed on it.
    val compositionResult = com.airbnb.lottie.compose.rememberLottieComposition(
        spec = com.airbnb.lottie.compose.LottieCompositionSpec.Asset("stars/data.json"),
        imageAssetsFolder = "stars/images"
    )

    val animatable = com.airbnb.lottie.compose.rememberLottieAnimatable()

    // Set true by the confirm click and cleared by the effect after one play, so each confirm
    // shows the stars once.
    val isShowLottie = remember {
        mutableStateOf(false)
    }
	// Restarts whenever the composition finishes loading or the flag flips. If the flag is true
	// but the composition is still null, neither branch runs, and the effect waits for the
	// composition key to change before playing.
	LaunchedEffect(compositionResult.value, isShowLottie.value) {
		if (compositionResult.value != null && isShowLottie.value) {
            animatable.animate(
                composition = compositionResult.value,
                iterations = 1,
                initialProgress = 0f
            )
			// Clearing the flag hides the overlay and relaunches this effect into the else branch,
			// which rewinds the animatable to 0 so the next confirm plays from the start.
			isShowLottie.value = false
		} else if (!isShowLottie.value) {
            animatable.snapTo(compositionResult.value, progress = 0f)
		}
	}

    // the confirm button is enabled only while an answer has been typed
    LaunchedEffect(viewModel.answer.value) {
        viewModel.confirmEnabled.value = viewModel.answer.value.isNotEmpty()
    }

    // Caps the reference height at 249 dp. For example, a 1800 px screen at density 3 gives a
    // third of 600 px, which is less than 747 px (249 dp), so perHeight becomes 200 dp.
    val perHeight = if (DensityUtil.getScreenHeight() / 3f > (DensityUtil.dp2px(249f)))
    {
        249f
    }
    else
    {
        DensityUtil.px2dp(DensityUtil.getScreenHeight() / 3f)
    }

    // Never above 1, so sizes below are the design values on tall screens and scale down
    // otherwise; 200 / 249 gives about 0.803.
    val modHeight = perHeight / 249f
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        //title
        Text(
            getString(Res.R.string.practice_title),
            modifier = Modifier.align(Alignment.End)
                .padding(top = (10*modHeight).dp, end = (20*modHeight).dp)
                .simpleClickable {
                    // Only raises a flag on the view model, and the screen itself does nothing
                    // else with the tap.
                    viewModel.titleClicked.value = true
                },
            style =  appTextStyle(
                color = appColors.primary,
                fontSize = (14*modHeight).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (20*modHeight).sp
            )
        )
        //content
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // Scrolls so a tall question stays inside the weighted Box instead of pushing the
            // button and keypad off screen.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
            ) {
                FillTypeQuestionComponent(
                    Modifier.fillMaxWidth(),
                    viewModel.question,
                    viewModel.answer
                )
            }
            // Declared after the Column inside the same Box, so the stars draw over the question,
            // centred.
            if (isShowLottie.value) {
                LottieAnimation(
                    composition = compositionResult.value,
                    progress = {
                        animatable.progress
                    }
                )
            }
        }
        //button confirm
        Box(
            modifier = Modifier
                .padding(bottom = (40*modHeight).dp)
                .fillMaxWidth()
                .height(((65*modHeight).dp)),
            contentAlignment = Alignment.Center
        ) {
            // CustomButton takes Int sizes, so each scaled dp value is truncated; 65 × 0.803 =
            // 52.2 becomes 52. isEnable receives the state object itself, so the button follows
            // later changes to confirmEnabled.
            CustomButton(
                text = viewModel.buttonText.value,
                modifier = Modifier.width(((147*modHeight).dp)).align(Alignment.Center),
                height = (65*modHeight).dp.value.toInt(),
                shadowHeight = (5*modHeight).dp.value.toInt(),
                cornerRadius = (16*modHeight).dp.value.toInt(),
                textStyle = appTextStyle(
                    color = Color.White,
                    fontSize = (20*modHeight).sp,
                    fontWeight = FontWeight.Bold
                ),
                isEnable = viewModel.confirmEnabled,
                shadowColorDisabled = Color(0xFFD0D5E1),
                backgroundColorDisabled = Color(0xFFE0E4ED),
                disabledTextStyle = appTextStyle(
                    color = Color(0xFFA8AEBC),
                    fontSize = (20*modHeight).sp,
                    fontWeight = FontWeight.Bold
                ),
                onClick = {
                    isShowLottie.value = true
                    viewModel.confirm()
                }
            )

            // Shares the confirm button's Box and aligns to CenterEnd, so the skip circle sits to
            // the right of confirm and fades in or out over 300 ms as dismissed changes.
            androidx.compose.animation.AnimatedVisibility(
                              !viewModel.dismissed.value,
              enter = fadeIn(animationSpec = tween(300)),
              exit = fadeOut(animationSpec = tween(300)),
            ) {
                //button skip
                Box(
                    modifier = Modifier.fillMaxSize().padding(end = (20*modHeight).dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text(
                        getString(Res.R.string.practice_dismiss),
                        style = appTextStyle(
                            color = SecondaryTextColor,
                            fontSize = (14*modHeight).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = (20*modHeight).sp
                        ),
                        modifier = Modifier
                            .clip(CircleShape)
                            .size((50*modHeight).dp)
                            .background(appColors.primary)
                            .wrapContentSize(Alignment.Center)
                            .simpleClickable {
                                // Hides this control through the AnimatedVisibility above, and
                                // nothing in this screen sets dismissed back to false.
                                viewModel.dismissed.value = true
                            },
                    )
                }
            }
        }
        // The key value -1 is mapped to a decimal point, and any other value is appended as its
        // digits, so the answer grows by one tap at a time.
        NumberKeyboard(
            onNumberClick = {
                val value = if (it == -1) "." else it.toString()
                viewModel.answer.value = viewModel.answer.value + value
                viewModel.playSound(SoundType.CLICK)
            },
            onDeleteClick = {
                if (viewModel.answer.value.isNotEmpty())
                {
                    // Guarded by the isNotEmpty check, so deleting on an empty answer changes
                    // nothing and plays no sound.
                    viewModel.answer.value = viewModel.answer.value.dropLast(1)
                    viewModel.playSound(SoundType.DELETE)
                }
            }
        )
    }
}
