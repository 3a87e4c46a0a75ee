/*
 * Renders a question preview as a vertically scrolling tree of sections, all read from one
 * QuestionPreviewViewModel. PreviewTreeStyleView picks the layout from the category id. Math shows
 * only a collapsed CnQuestionPreview. Other categories show colored header bars, each followed by
 * a wrapping grid of question items, then English grammar-point groups and a list of source rows.
 * Question ids pass from the chapter and preview lists through viewModel.findQuestion into
 * PreviewItemView, and tapping an item hands that question to viewModel.playQuestionSpeech.
 */
package com.drarevik.pratices.ui.questionpreview

import androidx.compose.ui.text.font.FontFamily
import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.spacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.model.PreviewChapterBean
import com.tortetra.common.projectbase.model.PreviewSourceBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.roundedFontFamily
import com.tortetra.ui.theme.textColorPrimary
import com.tortetra.ui.theme.unitTitleColor
import com.tortetra.ui.theme.grammarPointDotColor

@Composable
fun PreviewTreeStyleView(
    modifier: Modifier = Modifier, viewModel: QuestionPreviewViewModel
) {
    // The scroll state is remembered, so the scroll position survives recomposition; the chapter
    // list is fetched again from the view model on every recomposition.
    val scrollState = rememberScrollState()
    val previewChapters = viewModel.getPreviewChapters()
    Column(
        modifier = modifier.verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Math gets only the collapsed preview, and none of the sections below. The trailing
        // Spacer is outside this if/else, so every category gets the bottom gap.
        if (viewModel.categoryId == CategoryType.MATH.value) {
            CnQuestionPreview(Modifier.fillMaxWidth(), viewModel.questionPreview, isExpanded = false)
        }else {
            if (viewModel.categoryId == CategoryType.CHINESE.value) {
                // Chinese is the only category that shows the preview, with its default expansion,
                // above the other sections; other non-math categories go straight to the sections.
                CnQuestionPreview(Modifier.fillMaxWidth(), viewModel.questionPreview)
            }

            // The header bar is drawn only when there is at least one chapter, so an empty list
            // leaves no bare header. Each chapter then adds its own unit title and question grid.
            if(previewChapters.isNotEmpty()) {
                PreviewTreeStyleTabItem(
                    getString2(R.string.t9),
                    Color(0x3333BCFF),
                    Color(0xFF00ABFF),
                    Color(0x3300ABFF)
                )
                previewChapters.forEach {
                    PreviewTreeStyleChapterItem(it, viewModel)
                }
            }


            // The section appears only when containsQuestions accepts the list. The grid call
            // still falls back to an empty list, because questionPreview is nullable.
            if (viewModel.containsQuestions(viewModel.questionPreview?.weakness)) {
                PreviewTreeStyleTabItem(
                    getString2(R.string.w9),
                    Color(0x33FF7933),
                    Color(0xFFFF7600),
                    Color(0x33FF7600)
                )
                PreviewDataList(viewModel.questionPreview?.weakness ?: emptyList(), viewModel)
            }

            if (viewModel.containsQuestions(viewModel.questionPreview?.review)) {
                // The header text for this section depends on the category: Chinese uses one
                // string resource and every other non-math category uses another. The colors are
                // the same in both cases.
                PreviewTreeStyleTabItem(
                    if (viewModel.categoryId == CategoryType.CHINESE.value) {
                        getString2(R.string.u9)
                    } else {
                        getString2(R.string.v9)
                    }, Color(0x335DF38C), Color(0xFF5FD682), Color(0x335FD682)
                )


                PreviewDataList(viewModel.questionPreview?.review ?: emptyList(), viewModel)
            }

            // Called for every non-math category; it draws nothing unless the category is English
            // and grammar-point questions exist.
            EnglishGrammarPoints(viewModel)

            // isNullOrEmpty covers both a null questionPreview and a null or empty chapter list,
            // so the title and rows appear only when at least one source exists.
            if (!viewModel.questionPreview?.chapter.isNullOrEmpty()) {
                Text(
                    text = getString2(R.string.j9), modifier = Modifier.padding(
                        start = spacingSize, top = 20.dp
                    ), style = customTextStyle(
                        color = textColorPrimary(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 22.sp
                    )
                )

                viewModel.questionPreview?.chapter?.forEach {
                    PreviewTreeStyleSourceItem(it)
                }
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
    }
}

@Composable
fun PreviewTreeStyleTabItem(
    title: String, bgColor: Color, textColor: Color, line: Color
) {
    // The padding comes before clip, background and border, so the margin stays outside the
    // rounded, tinted area. The border uses the same 4dp corner shape as the clip, so it follows
    // the clipped outline.
    Box(
        modifier = Modifier
            .padding(
                start = spacingSize,
                top = 10.dp,
                end = spacingSize,
            )
            .clip(shape = RoundedCornerShape(4.dp))
            .fillMaxWidth()
            .height(29.dp)
            .background(bgColor)
            .border(
                2.dp, line, RoundedCornerShape(4.dp)
            ), contentAlignment = Alignment.Center
    ) {
        Text(
            text = title, style = customTextStyle(
                color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Normal
            )
        )
    }
}

@Composable
fun PreviewTreeStyleSourceItem(source: PreviewSourceBean) {
    // With SpaceBetween and only two children in a full-width row, the dot sits at the start and
    // the text is pushed against the end edge when it is narrower than the row.
    Row(
        modifier = Modifier
            .padding(
                start = spacingSize, top = 10.dp, end = spacingSize
            )
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // A Spacer clipped to a circle with a grey background serves as an 8dp bullet.
        Spacer(
            modifier = Modifier
                .clip(shape = CircleShape)
                .size(8.dp)
                .background(Color(0xFFCCCCCC))
        )

        val content = buildAnnotatedString {
            // A null lesson adds nothing. For example, unit "U1" with lesson "L2" gives "U1L2",
            // and with no lesson just "U1".
            val name = "${source.unit}${source.lesson ?: ""}"
            // The name and the count, with null counted as 0, are formatted into the s9 resource
            // string.
            val t = getString2(
                R.string.s9, name, source.count ?: 0
            )
            append(t)
            // The highlight runs from the first full-width opening parenthesis "（" to the end of
            // the string. If the formatted text were "U1（3）", only "（3）" would get the highlight
            // color.
            addStyle(
                SpanStyle(
                    color = appTheme.highlightColor,
                    fontWeight = FontWeight.Normal
                ),
                t.indexOf("（"),
                t.length
            )
        }

        Text(
            text = content, style = customTextStyle(
                color = textColorPrimary(), fontSize = 14.sp
            ), modifier = Modifier.padding(start = 8.dp)
        )

    }
}

@Composable
fun PreviewTreeStyleUnitItem(title: String) {
    // Same bullet-row layout as the source row, but with a bold title in the unit title color and
    // a 10dp gap instead of 8dp.
    Row(
        modifier = Modifier
            .padding(
                start = spacingSize,
                top = 10.dp,
                end = spacingSize,
            )
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Spacer(
            modifier = Modifier
                .clip(shape = CircleShape)
                .size(8.dp)
                .background(Color(0xFFCCCCCC))
        )

        Text(
            text = title, style = customTextStyle(
                color = unitTitleColor(),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Default
            ), modifier = Modifier.padding(start = 10.dp)
        )

    }
}

@Composable
fun PreviewTreeStyleChapterItem(
    previewChapter: PreviewChapterBean,
    viewModel: QuestionPreviewViewModel
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null chapterInfo shows an empty title, and a null pidList shows an empty grid, so a
        // chapter with missing data still takes its place in the tree.
        PreviewTreeStyleUnitItem(title = previewChapter.chapterInfo ?: "")
        PreviewDataList(previewData = previewChapter.pidList ?: emptyList(), viewModel = viewModel)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PreviewDataList(previewData: List<String>, viewModel: QuestionPreviewViewModel) {
    // FlowRow wraps the items onto as many lines as the width needs, instead of making one long
    // row.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
    ) {
        // Ids that findQuestion cannot resolve to a question are skipped and leave no gap. Items
        // keep the order of the id list.
        previewData.forEach { pid ->
            viewModel.findQuestion(pid)?.let { bean ->
                PreviewItemView(
                    questionBean = bean,
                    categoryType = viewModel.categoryId,
                    viewModel = viewModel,
                    onClickItem = {
                        viewModel.playQuestionSpeech(bean)
                    })
            }
        }
    }
}

@Composable
fun EnglishGrammarPoints(model: QuestionPreviewViewModel) {
    // The filter runs before the category check, so it scans allQuestions on every recomposition,
    // even for categories that then draw nothing.
    val englishGrammarPointList =
        model.allQuestions.filter { it.ptype == QuestionType.ENG_CLOZE_WITH_OPTIONS_311.value }
    if (model.categoryId == CategoryType.ENGLISH.value && englishGrammarPointList.isNotEmpty()) {
        Text(
            text = getString2(R.string.n9),
            modifier = Modifier.padding(
                start = spacingSize, top = 20.dp
            ),
            style = customTextStyle(
                color = textColorPrimary(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 22.sp
            ),
        )

        // groupBy keeps keys in order of first appearance, and all questions with a null
        // grammarPointName share one group. For example, names A, B, A give group A with 2
        // questions, then B with 1.
        val englishGrammarPointMap = englishGrammarPointList.groupBy { it.grammarPointName }
        englishGrammarPointMap.forEach {
            // The null key is shown as an empty name rather than being left out.
            val grammarPointName = it.key ?: ""
            val questionList = it.value
            // This row has no fillMaxWidth, so it wraps its content, and SpaceBetween has no spare
            // width to spread; the children sit next to each other.
            Row(
                modifier = Modifier
                    .padding(
                        start = spacingSize, top = 10.dp, end = spacingSize
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Spacer(
                    modifier = Modifier
                        .clip(shape = CircleShape)
                        .size(8.dp)
                        .background(grammarPointDotColor())
                )

                // The Qa resource string is formatted with the group name and the number of
                // questions in the group. As in the source rows, the highlight starts at the first
                // "（", so with a group of 2 the count part after it is highlighted.
                val content = buildAnnotatedString {
                    val name = grammarPointName
                    val t = getString2(
                        R.string.Qa, name, questionList.size
                    )
                    append(t)
                    addStyle(
                        SpanStyle(
                            color = appTheme.highlightColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = roundedFontFamily
                        ), t.indexOf("（"), t.length
                    )
                }

                Text(
                    text = content, style = customTextStyle(
                        color = textColorPrimary(), fontSize = 14.sp
                    ), modifier = Modifier.padding(start = 8.dp)
                )

                // The badge image is added after the text when any question in the group has its
                // grammar-point flag equal to true. A null flag does not count.
                if (questionList.any { question -> question.isEnglishGrammarWeakPoint == true }) {
                    Image(
                        painter = painterResource(id = R.mipmap.C0),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .width(41.dp)
                            .height(16.dp),
                        contentScale = ContentScale.Fit,
                    )
                }

            }
        }
    }
}
