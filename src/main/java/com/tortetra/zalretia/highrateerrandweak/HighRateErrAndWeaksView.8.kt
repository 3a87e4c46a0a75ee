package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111

// Collapsible card for one mistake group; the content shown depends on the group's source and type.
@Composable
fun HighRateGroupCard(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    rounded: Boolean,
    controller: HighRateMistakeStyle,
    compact: Boolean = false,
    onStrokeItemClick: ((HighRateChineseSimpleDisplayItem) -> Unit)? = null,
    onPoetryItemClick: ((HighRateChineseSimpleDisplayItem) -> Unit)? = null,
) {
    // Keyed on the group's raw JSON, title and count, so a group whose data changes starts
    // expanded again, while a user's collapse survives ordinary recomposition.
    val expanded = remember(group.rawJson, group.title, group.count) {
        mutableStateOf(true)
    }
    // Clip comes before background so the white fill follows the rounded bottom corners, and
    // animateContentSize sits outside the padding so expand and collapse animate the padded
    // height.
    Column(
        modifier = Modifier
            .clip(
                RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomStart = if (rounded) 16.dp else 0.dp,
                    bottomEnd = if (rounded) 16.dp else 0.dp,
                )
            )
            .fillMaxWidth()
            .background(Color.White)
            .animateContentSize()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HighRateMistakeGroupHeader(
            group = group,
            style = controller,
            expanded = expanded.value,
            onToggle = { expanded.value = !expanded.value },
        )
        if (expanded.value) {
            // For weak-source groups the type is never consulted; every such group uses the weak
            // layout.
            if (group.source == ShareUiHighRateErrAndWeakDisplaySource.Weak) {
                HighRateWeakGroupContent(group = group, style = controller)
            } else {
                when (group.type) {
                    ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation -> {
                        HighRateChineseDictationGroup(group = group, style = controller)
                    }

                    ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin -> {
                        HighRateChinesePinyinGroup(group = group, style = controller)
                    }

                    // The poetry click callback is forwarded as given, so a null callback reaches
                    // the poetry group unchanged.
                    ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry -> {
                        HighRateChinesePoetryGroup(
                            group = group,
                            style = controller,
                            compact = compact,
                            onItemClick = onPoetryItemClick,
                        )
                    }

                    ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke -> {
                        HighRateChineseStrokeGroup(
                            group = group,
                            style = controller,
                            onItemClick = onStrokeItemClick,
                        )
                    }

                    ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical -> {
                        // Radicals and poetry are the only types that react to the compact flag.
                        if (compact) {
                            HighRateChineseCompactRadicalGroup(group = group, style = controller)
                        } else {
                            HighRateChineseRadicalGroup(group = group, style = controller)
                        }
                    }

                    // Dictation and word groups share one layout.
                    ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation,
                    ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord,
                    -> {
                        HighRateEnglishWordGroup(group = group, style = controller)
                    }

                    ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar -> {
                        HighRateEnglishGrammarGroup(group = group, style = controller)
                    }

                    // These types show only the header; the body stays empty even when expanded.
                    ShareUiHighRateErrAndWeakDisplayGroupType.ChineseBasic,
                    ShareUiHighRateErrAndWeakDisplayGroupType.GenericWeak,
                    -> {
                        Unit
                    }
                }
            }
        }
    }
}

/**
 * One lesson row: the course name on a grey rounded tile with its mistake count at the trailing
 * edge.
 */
@Composable
private fun HighRateLessonItem(
    item: HighRateLessonScopeItem,
    controller: ShareUiHighRateErrAndWeakController,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF6F7FB)),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = item.courseName,
            modifier = Modifier
                .padding(horizontal = 13.dp, vertical = 15.dp)
                .fillMaxWidth(),
            style = highRateTextStyle(
                controller = controller,
                fontSize = 14.sp,
                color = color_111,
                lineHeight = 17.sp,
            ),
        )
        // The Box stacks its children, so the badge is drawn over the end of the full-width text
        // row rather than beside it.
        HighRateMistakeCountBadge(
            style = controller.mistakeStyle(),
            count = item.count,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}
