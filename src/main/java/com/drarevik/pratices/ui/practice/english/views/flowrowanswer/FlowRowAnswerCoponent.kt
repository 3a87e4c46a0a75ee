/*
 * Shows the words a learner has picked so far as a wrapping row of large bold text, with a thin
 * divider below it and a delete icon at the row's end. Tapping a word sends that item to
 * onItemClick, and tapping the icon sends the last item, so the caller's handler decides what
 * removal means. When isShowAnswer is true, an answer-comparison view covers the row and takes its
 * taps, and the icon ignores taps.
 */
package com.drarevik.pratices.ui.practice.english.views.flowrowanswer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.drarevik.pratices.ui.practice.english.views.EnglishErrResultView
import com.drarevik.pratices.ui.practice.english.views.flowrowinput.FlowRowListItem
import com.tortetra.base.smallIconSize
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.ceIceBlue
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

/**
 * selectedItems and isShowAnswer are snapshot state, so adding or removing items or flipping the
 * flag recomposes this view; the default isShowAnswer is a new state built on each call, so a
 * caller that toggles it must pass its own.
 */
@Composable
fun FlowRowAnswerView(
    modifier: Modifier = Modifier,
    selectedItems: SnapshotStateList<FlowRowListItem>,
    targetCount: MutableIntState,
    targetWord: String? = null,
    isShowAnswer: MutableState<Boolean> = mutableStateOf(false),
    onItemClick: (FlowRowListItem) -> Unit = {},
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ConstraintLayout(
            modifier = Modifier
                .padding(horizontal = smallIconSize)
                .fillMaxWidth()
                .wrapContentHeight(),
        ) {
            // The overlay is constrained to the row instead of the parent, so it always covers
            // exactly the area the words take up.
            val (flowRow, icon, answerBox) = createRefs()
            FlowRow(
                modifier = Modifier
                    .constrainAs(flowRow) {
                        top.linkTo(parent.top)
                        // The 30.dp margins on both sides keep the words clear of the 30.dp-wide
                        // delete icon pinned to the parent's end.
                        start.linkTo(parent.start, margin = 30.dp)
                        end.linkTo(parent.end, margin = 30.dp)
                        // fillToConstraints fixes the row's width to the space between the
                        // margins, so long answers wrap onto new lines instead of running under
                        // the icon.
                        width = Dimension.fillToConstraints
                    }
                    .defaultMinSize(minWidth = 58.dp),
                horizontalArrangement = Arrangement.Start,
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // Each item is its own Text in list order, so lines break only between items and a
                // tap reports the exact item tapped.
                selectedItems.forEach { item ->
                    Text(
                        modifier = Modifier.clickableNoRipple {
                            onItemClick(item)
                        },
                        text = item.name,
                        style = customTextStyle(
                            textColor = getAppTheme().textColor,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 40.sp,
                            fontType = FontType.ROUNDED_ENG,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                            lineHeightStyle = LineHeightStyle(
                                alignment = LineHeightStyle.Alignment.Center,
                                trim = LineHeightStyle.Trim.None,
                            ),
                        ),
                    )
                }

            }

            // Declared after the FlowRow so it is drawn above the words.
            if (isShowAnswer.value) {
                // Overlays the answer comparison on top of the selected words
                EnglishErrResultView(
                    Modifier
                        .constrainAs(answerBox) {
                            // Linking all four sides to the row gives the overlay the same box as
                            // the row, however many lines the words wrap onto.
                            top.linkTo(flowRow.top)
                            end.linkTo(flowRow.end)
                            bottom.linkTo(flowRow.bottom)
                            start.linkTo(flowRow.start)
                        }
                        .background(ceIceBlue)
                        // Consumes clicks so they don't reach the words underneath
                        .clickableNoRipple {
                        },
                    selectedItems.joinToString(separator = "", postfix = "", prefix = "") {
                        it.name
                    }.replace("  ", " ").trim(),
                    targetWord.orEmpty(),
                    40.sp,
                )
            }
            Image(
                modifier = Modifier
                    .constrainAs(icon) {
                        end.linkTo(parent.end)
                        bottom.linkTo(parent.bottom, margin = 17.dp)
                    }
                    .width(30.dp)
                    .height(27.dp)
                    .clickableNoRippleNoDelay {
                        // Both guards stop the callback while the answer is shown or when nothing
                        // is selected, since last() throws on an empty list.
                        if (isShowAnswer.value) return@clickableNoRippleNoDelay
                        if (selectedItems.isEmpty()) return@clickableNoRippleNoDelay
                        // The icon reuses the word-tap callback, so deleting from the end behaves
                        // the same as tapping the last word.
                        onItemClick(selectedItems.last())
                    },
                painter = painterResource(Res.R.mipmap.ic_delete),
                contentDescription = null,
            )
        }
        // A 2.dp rounded divider, inset 25.dp on each side, sits 2.dp below the word row as its
        // underline.
        Spacer(
            modifier = Modifier
                .padding(horizontal = 25.dp)
                .padding(top = 2.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .height(2.dp)
                .background(Color(0xFFE0E4ED)),
        )
    }

}
