/*
 * Shows the answering controls for a Chinese practice session: a row of previous, play/pause and
 * next buttons above a bar that tracks elapsed time. All state arrives as Compose state holders
 * owned by the caller. This code only reads questionIndex, isUserPaused and remainingTime to pick
 * icons and fill the bar, and never writes them. Each tap goes straight to its callback, so
 * changing questions, pausing and running the countdown are the caller's job, and any change to
 * those holders redraws the matching part.
 */
package com.drarevik.pratices.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.R
import com.tortetra.ui.modifier.clickableNoRipple

/**
 *  用于描述中文练习题，用户答题过程。
 */
@Composable
fun ChineseAnswerComponent(
    modifier: Modifier = Modifier,
    questionIndex: MutableIntState, // 当前题目的索引
    totalQuestions: Int, // 一共有多少个题目
    remainingTime: MutableFloatState,
    totalTime: Int,
    isUserPaused: MutableState<Boolean>, // 用户是否已暂停

    onPlayBtnClick: () -> Unit,
    onNextClick: () -> Unit,
    onPrevClick: () -> Unit,

    ) {
    Box(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 10.dp),

        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 20.dp),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dimmed icon at index 0 is only visual, because the click still calls
                // onPrevClick. The caller must keep the index from going below 0.
                Image(
                    painter = painterResource(if (questionIndex.intValue == 0) R.mipmap.ic_prev_disabled else R.mipmap.ic_prev),
                    contentDescription = "",
                    modifier = Modifier
                        .size(60.dp)
                        .clickableNoRipple {
                            onPrevClick()
                        }
                )

                // The icon follows isUserPaused, showing play while paused and pause otherwise.
                // The tap only calls onPlayBtnClick, so that callback must flip the state for the
                // icon to change.
                Image(
                    painter = painterResource(if (isUserPaused.value) R.mipmap.ic_play else R.mipmap.ic_pause),
                    contentDescription = "",
                    modifier = Modifier
                        .size(60.dp)
                        .clickableNoRipple {
                            onPlayBtnClick()
                        }
                )

                // The icon is dimmed only at index totalQuestions - 1; with 10 questions, index 9
                // shows the disabled icon. Taps there still reach onNextClick, so bounds checking
                // belongs to the caller.
                Image(
                    painter = painterResource(if (questionIndex.intValue == totalQuestions - 1) R.mipmap.ic_next_disabled else R.mipmap.ic_next),
                    contentDescription = "",
                    modifier = Modifier
                        .size(60.dp)
                        .clickableNoRipple {
                            onNextClick()
                        }
                )

            }

            // Progress is the share of time used. With totalTime 60 and remainingTime 15, the
            // value is 1 - 15/60 = 0.75, so the bar fills as time runs down and is full when
            // nothing remains. Dividing the Float by the Int gives float division. Reading the
            // state inside the progress lambda lets the indicator pick up new values when it
            // draws.
            LinearProgressIndicator(
                progress = { 1 - remainingTime.floatValue / totalTime },
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .height(20.dp),
            )
        }
    }
}
