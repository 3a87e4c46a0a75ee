/*
 * Draws one page of a word memory-card pager: the word, a phonetic chip with a speaker, the
 * translation, an optional example-sentence card with an image, and a fixed row of previous/next
 * buttons. Audio comes from the view model in two ways: a tap on the speaker, or an emission on
 * its page-index flow that matches this page's index. Moving between pages is left to the onPre
 * and onNext callbacks. curIndex and totalSize only pick the label of the forward button, and
 * viewModel.playing drives the speaker animation.
 */
package com.drarevik.pratices.ui.practice.english.views.memorycard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.tortetra.base.SpeakerView
import com.tortetra.base.smallIconSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.cardColor
import com.tortetra.ui.theme.chineseColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.primaryButtonColor
import com.tortetra.ui.theme.primaryColor
import com.tortetra.ui.theme.secondaryButtonColor
import com.tortetra.ui.theme.sentenceColor
import com.tortetra.ui.theme.subtitleColor
import com.tortetra.ui.theme.titleColor
import com.tortetra.ui.widget.safeNavigationBarsPadding
import com.drarevik.pratices.R
import coil3.request.crossfade
import coil3.request.placeholder

/**
 * viewIndex is this page's fixed position in the pager, while curIndex is read from shared state,
 * so the forward label recomposes whenever the caller moves the current index.
 */
@Composable
fun EnglishViewWordView(
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
    curIndex: MutableIntState,
    totalSize: Int,
    viewIndex: Int,
    onPre: () -> Unit,
    onNext: () -> Unit,
) {
    //滚动控制器
    val scrollState = rememberScrollState()

    // Computed once at first composition, and remember has no key, so later viewIndex values are
    // not seen; viewIndex 0 gives false and disables "previous", any higher index (for example 3)
    // gives true.
    val canPageState = remember {
        mutableStateOf(viewIndex > 0)
    }

    // Play the word's audio whenever this page becomes the current one
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts a single collector for as long as this page stays in
        // composition; collect suspends until the effect is cancelled, so every composed page
        // listens and only the one whose viewIndex matches plays.
        viewModel.pageIndexFlow.collect { position ->
            if (position == viewIndex) {
                viewModel.playQuestionAudio(question)
            }
        }
    }

    // The outer column stacks a weighted scroll area above the button row, so the buttons stay at
    // the bottom however long the card content gets.
    Column(horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize()
            .background(primaryColor())
            .safeNavigationBarsPadding()
            .padding(horizontal = smallIconSize),
        verticalArrangement = Arrangement.Top) {
        // weight(1f) gives this column the height left after the 59dp button row and its padding
        // are measured, and verticalScroll lets taller content scroll inside that space.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
        ) {
            //title
            Text(
                text = question.target ?: "",
                modifier = Modifier.padding(top = 40.dp),
                style = customTextStyle(titleColor(), 40.sp, FontWeight.Bold)
            )

            //音标
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .padding(top = 13.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(cardColor())
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                // A null ipa becomes an empty string, but the rounded chip and the speaker still
                // render.
                Text(
                    text = question.ipa ?: "",
                    style = customTextStyle(Color(0xFF919495), 14.sp)
                )

                SpeakerView(
                    isPlaying = viewModel.playing,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .width(15.dp)
                        .height(12.dp)
                ) {
                    // A tap replays through the same view model call used when the page becomes
                    // current, so both paths share viewModel.playing.
                    viewModel.playQuestionAudio(question)
                }
            }

            //translation
            Text(
                text = question.translation ?: "",
                modifier = Modifier.padding(top = 20.dp),
                style = customTextStyle(subtitleColor(), 20.sp, FontWeight.Bold)
            )

            // Returning from the inner Column's content lambda skips everything after it, so a
            // null or blank sentence hides the whole example card, including the image even when
            // question.image is set.
            if (isNullOrBlankText(question.sentence)) return@Column
            //example
            Column(
                modifier = Modifier
                    .padding(top = 20.dp, bottom = 30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .fillMaxWidth()
                    .background(cardColor())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // A 10dp square filled with the page background and outlined by a 3dp
                    // accent-coloured circle acts as the bullet beside the heading.
                    Spacer(
                        modifier = Modifier
                            .size(10.dp)
                            .background(primaryColor())
                            .border(3.dp, appTheme.accentColor, CircleShape)
                    )
                    Text(
                        text = getString2(R.string.example_sentence),
                        modifier = Modifier.padding(start = 4.dp),
                        style = customTextStyle(subtitleColor(), 14.sp, FontWeight.Bold)
                    )
                }

                // The sentence is known to be non-blank here because of the early return above, so
                // the empty fallback is only for the nullable type.
                Text(
                    text = question.sentence ?: "",
                    modifier = Modifier.padding(top = 10.dp),
                    style = customTextStyle(sentenceColor(), 14.sp)
                )
                // A null sentenceCn yields empty text, yet its 10dp top padding still adds space
                // below the English sentence.
                Text(
                    text = question.sentenceCn ?: "",
                    modifier = Modifier.padding(top = 10.dp),
                    style = customTextStyle(chineseColor(), 14.sp)
                )

                // The image is requested only for a non-blank URL; the placeholder shows while it
                // loads, and Fit scales it to stay within the 138dp-high box without cropping.
                if (!isNullOrBlankText(question.image)) {
                    AsyncImage(
                        modifier = Modifier
                            .padding(top = 20.dp, bottom = 20.dp)
                            .fillMaxWidth()
                            .height(138.dp),
                        contentScale = ContentScale.Fit,
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(question.image)
                            .placeholder(R.mipmap.image_placeholder)
                            .crossfade(true)
                            .build(),
                        contentDescription = null
                    )
                }
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .padding(bottom = 20.dp)
                .fillMaxWidth()
                .height(59.dp)
        ) {
            // The state object itself is passed rather than its value, so the button reads
            // canPageState directly.
            CustomButton(
                text = getString2(R.string.previous_word),
                textStyle = customTextStyle(primaryColor(), 20.sp, FontWeight.Bold),
                modifier = Modifier.weight(1f),
                isEnable = canPageState,
                backgroundColor = primaryButtonColor(),
                backgroundColorDisabled = secondaryButtonColor(),
                height = 59,
            ) {
                onPre()
            }
            Spacer(modifier = Modifier.width(30.dp))
            // With totalSize 10, curIndex 8 gives 8 < 9 and shows "next"; curIndex 9 fails the
            // check and shows "finish". No isEnable is passed to this button.
            CustomButton(
                text = if (curIndex.intValue < totalSize - 1) getString2(R.string.next_word) else (getString2(
                    R.string.finish
                )),
                textStyle = customTextStyle(primaryColor(), 20.sp, FontWeight.Bold),
                modifier = Modifier.weight(1f),
                height = 59,
            ) {
                // onNext is called on the last page as well, so the caller decides what "finish"
                // does.
                onNext()
            }
        }

    }
}
