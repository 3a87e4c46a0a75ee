/*
 * Renders the practice-record detail screen in Compose from state read off
 * ShareUiPracticeRecordDetailController: a top bar, an optional summary card and one block per
 * section, with loading, error and empty states laid over the list area. PracticeRecordDetailView
 * builds the row list, and PracticeRecordDetailSection picks a subject-specific renderer by
 * section type and filters the section's items down to the item class that renderer expects. Every
 * renderer shares two helpers. PracticeRecordDetailStatusBadge maps status 1 to the right label, 2
 * to the wrong label and anything else to pending. practiceRecordDetailTextStyle picks the font
 * family. Grid sections give themselves a fixed height because they sit inside the outer
 * LazyColumn.
 */
package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.layout.ContentScale
import com.tortetra.zalretia.base.views.ShareUiPinyinView
import com.tortetra.zalretia.components.ShareUiRemoteImage
import org.jetbrains.compose.resources.painterResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_ic_practice_wrong_mark
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_bg
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.share_ui_err_book_kid_answer
import zalretia.shareui.generated.resources.share_ui_err_book_right_answer
import com.tortetra.zalretia.base.ext.clickableNoRipple
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer
import zalretia.shareui.generated.resources.share_ui_ic_speaker
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_spelling_answer
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayViewConfig
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_999
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_stat_duration
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_stat_total
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_stat_wrong
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_status_pending
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.AnnotatedString
import zalretia.shareui.generated.resources.share_ui_ic_back
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_title
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.views.ShareUiNetErrorView
import zalretia.shareui.generated.resources.share_ui_no_data
import zalretia.shareui.generated.resources.share_ui_plan_detail_loading

/**
 * Chinese base-knowledge section: a two-column, non-scrolling grid of cards. Each card shows the
 * character in a hanzi grid, a one-line tag or title, a type label chip and the status badge.
 */
@Composable
private fun PracticeRecordDetailChineseBaseSection(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailChineseBaseItemUi>
) {
    // Returning before the grid keeps an empty section from adding its 20dp top padding or a
    // zero-height grid to the page.
    if (list.isEmpty()) return
    // Two columns; the grid gets a fixed height so it can sit inside a scrolling parent.
    val rowCount = (list.size + 1) / 2
    // Rounds up to whole rows and adds one 10dp gap between each pair of rows, e.g. 5 items:
    // rowCount (5+1)/2 = 3, height 3*68 + 2*10 = 224dp. coerceAtLeast keeps the gap term from
    // going negative if rowCount were 0, which the early return already prevents.
    val gridHeight = (rowCount * 68 + (rowCount - 1).coerceAtLeast(0) * 10).dp
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .height(gridHeight),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = false,
    ) {
        // Cells are produced by index with no keys, so each cell's identity follows its position
        // in the list.
        items(list.size) { index ->
            val item = list[index]
            // Each card is a fixed 58dp row; clip comes before background so the fill takes the
            // rounded corners, and padding after it so the fill spans the padding.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .fillMaxWidth()
                    .height(58.dp)
                    .background(Color(0xFFF6F7FB))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Fixed 40dp hanzi box with a border; the font falls back to resolvedFontFamily
                // when the controller has no hanzi family.
                ShareUiHanziGridText(
                    character = item.title,
                    modifier = Modifier.width(40.dp),
                    family = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                    borderColor = Color(0xFFC0B5F6),
                    weight = FontWeight.Normal,
                )
                // weight(1f) gives the text column the width left after the hanzi box, so the
                // one-line ellipsis below triggers before the card edge.
                Column(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Shows problemTag when it has visible text, otherwise repeats the title;
                    // limited to one line with an ellipsis so long tags never make the card
                    // taller.
                    Text(
                        text = item.problemTag.takeIf { it.isNotBlank() } ?: item.title,
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 12.sp,
                            color = color_111,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = item.typeLabel,
                            style = practiceRecordDetailTextStyle(
                                controller,
                                fontSize = 10.sp,
                                color = Color(0xFF727794),
                            ),
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color(0xFFE5E7F1))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                        )
                        // The weighted spacer takes all free width so the badge sits at the
                        // trailing edge whatever the type label's length.
                        Spacer(modifier = Modifier.weight(1f))
                        PracticeRecordDetailStatusBadge(
                            controller = controller,
                            status = item.status,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Chinese dictation section: a two-column, non-scrolling grid of 155dp cards whose contents come
 * from chineseDictationItem.
 */
@Composable
private fun PracticeRecordDetailChineseDictationSection(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailChineseDictationItemUi>
) {
    if (list.isEmpty()) return
    // Two columns; the grid gets a fixed height so it can sit inside a scrolling parent.
    val rowCount = (list.size + 1) / 2
    // Cells are 155dp tall with 11dp gaps, e.g. 3 items: rowCount 2, height 2*155 + 1*11 = 321dp.
    // These numbers track the cell height in chineseDictationItem and the spacedBy values below;
    // with scrolling disabled, a smaller height would hide part of the last row.
    val gridHeight = (rowCount * 155 + (rowCount - 1).coerceAtLeast(0) * 11).dp
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .height(gridHeight),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        userScrollEnabled = false,
    ) {
        chineseDictationItem(controller, list)
    }
}

// One grid cell per dictation item: its number and status badge, then a strip of characters,
// each with pinyin, hanzi, the kid's answer image and, for a wrong character, a wrong mark.
private fun LazyGridScope.chineseDictationItem(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailChineseDictationItemUi>,
) {
    // position is the item's index in the list and is shown 1-based as the item number.
    items(list.size) { position ->
        val item = list[position]
        // Splits the question into one-Char strings; each character's index is also used to look
        // up its pinyin, answer image and status in the parallel lists on the item.
        val characters = item.question.map(Char::toString)

        // The 155dp height here is the same value used in the grid height formula of
        // PracticeRecordDetailChineseDictationSection.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF6F7FB))
                .fillMaxWidth()
                .height(155.dp)
                .padding(start = 4.5.dp, top = 7.dp, end = 4.5.dp, bottom = 15.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The number takes weight 1, which pushes the badge to the trailing edge of the
                // header row.
                Text(
                    text = (position + 1).toString(),
                    modifier = Modifier.padding(start = 2.5.dp).weight(1f),
                    style = practiceRecordDetailTextStyle(
                        controller = controller,
                        fontSize = 14.sp,
                        color = color_111,
                        weight = FontWeight.Bold,
                    ),
                )
                PracticeRecordDetailStatusBadge(
                    controller = controller,
                    status = item.status,
                )
            }

            // FlowRow wraps the character columns onto further lines when they don't fit the cell
            // width, and centres each line.
            FlowRow(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                characters.forEachIndexed { index, char ->
                    Column(
                        modifier = Modifier.width(38.6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // getOrElse gives an empty pinyin when pinyinList is shorter than the
                        // question, so a short list never throws.
                        ShareUiPinyinView(
                            pinyin = item.pinyinList.getOrElse(index) { "" },
                            modifier = Modifier.width(33.6.dp),
                            fontFamily = controller.resolvedFontFamily,
                            color = color_111,
                            fontWeight = FontWeight.Bold,
                            fontSize = 8.sp,
                        )
                        // The character itself, in the hanzi font when the controller has one,
                        // otherwise the general resolved font.
                        ShareUiHanziGridText(
                            character = char,
                            modifier = Modifier.padding(top = 8.dp).size(33.5.dp),
                            family = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                            borderColor = Color(0xFFC0B5F6),
                            weight = FontWeight.Normal,
                        )
                        // The Box stacks the wrong mark over the answer image in the same 38.6dp
                        // square as the column width.
                        Box(
                            modifier = Modifier.padding(top = 5.dp).size(38.6.dp),
                        ) {
                            // kidAnswers is read at the character's index, and a missing entry
                            // yields an empty URL. Only the first image rounds its start corners
                            // and only the last rounds its end corners, so neighbouring images
                            // read as one rounded strip; a one-character question rounds all four
                            // corners.
                            ShareUiRemoteImage(
                                url = item.kidAnswers.getOrElse(index) { "" },
                                contentDescription = null,
                                modifier = Modifier
                                    .clip(
                                        RoundedCornerShape(
                                            topStart = if (index == 0) 6.dp else 0.dp,
                                            topEnd = if (index == characters.lastIndex) 6.dp else 0.dp,
                                            bottomEnd = if (index == characters.lastIndex) 6.dp else 0.dp,
                                            bottomStart = if (index == 0) 6.dp else 0.dp,
                                        ),
                                    )
                                    .size(38.6.dp)
                                    .background(Color.White),
                                contentScale = ContentScale.Crop,
                            )
                            // Only status 2 at this character's index draws the wrong mark over
                            // the answer image; getOrNull means a missing status draws nothing
                            // rather than throwing.
                            if (item.charStatuses.getOrNull(index) == 2) {
                                Image(
                                    painter = painterResource(Res.drawable.share_ui_ic_practice_wrong_mark),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .size(44.dp),
                                )
                            }
                        }
                    }
                }
            }

        }
    }
}

/**
 * Pinyin section: a stack of cards, each showing the problem text, the first correct answer, the
 * kid's first answer and a status badge on the trailing edge.
 */
@Composable
private fun PracticeRecordDetailChinesePinYinSection(
    controller: ShareUiPracticeRecordDetailController,
    items: List<PracticeRecordDetailChinesePinYinItemUi>,
) {
    if (items.isEmpty()) return
    Column(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only the first entry of answers and kidAnswers is shown. An empty list becomes an empty
        // string through orEmpty, not the no-answer text used by other sections.
        items.forEach { item ->
            val rightAnswer = item.answers.firstOrNull().orEmpty()
            val kidAnswer = item.kidAnswers.firstOrNull().orEmpty()
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .background(color_bg),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 14.dp, vertical = 15.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The 25dp end inset leaves room for the badge, which is drawn on top of this
                    // column at the card's centre-end.
                    Text(
                        text = item.problemContent,
                        modifier = Modifier
                            .padding(end = 25.dp),
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 14.sp,
                            color = color_111,
                        ),
                    )
                    Row(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Both answers are formatted into their label strings and placed in one
                        // row, with the kid's answer 20dp after the correct one.
                        Text(
                            text = stringResource(
                                Res.string.share_ui_err_book_right_answer,
                                rightAnswer,
                            ),
                            style = practiceRecordDetailTextStyle(
                                controller,
                                fontSize = 12.sp,
                                color = color_666,
                            ),
                        )
                        Text(
                            text = stringResource(
                                Res.string.share_ui_err_book_kid_answer,
                                kidAnswer,
                            ),
                            modifier = Modifier.padding(start = 20.dp),
                            style = practiceRecordDetailTextStyle(
                                controller,
                                fontSize = 12.sp,
                                color = color_666,
                            ),
                        )
                    }
                }
                // Declared after the column, so it draws above it. It is aligned to the centre-end
                // of the card, and the extra top padding nudges it below true centre.
                PracticeRecordDetailStatusBadge(
                    controller = controller,
                    status = item.status,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(top = 10.dp, end = 10.dp),
                )
            }
        }
    }
}

/**
 * Poetry section: one card per item with a title and author heading plus status badge, then the
 * poem lines in large bold hanzi-font text and an optional tag chip.
 */
@Composable
private fun PracticeRecordDetailChinesePoetrySection(
    controller: ShareUiPracticeRecordDetailController,
    items: List<PracticeRecordDetailChinesePoetryItemUi>,
) {
    if (items.isEmpty()) return
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Each card adds its own 10dp top padding outside the clip, so cards are spaced apart
        // although the outer column sets no spacing.
        items.forEach { item ->
            Column(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .background(Color(0xFFF6F7FB))
                    .padding(start = 14.dp, top = 10.dp, end = 9.dp, bottom = 14.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Blank parts are dropped before joining with two spaces, so a missing author
                    // leaves no trailing spaces. With both blank, the heading is empty but still
                    // takes the row width beside the badge.
                    Text(
                        text = listOf(item.title, item.authorLine).filter { it.isNotBlank() }.joinToString("  "),
                        modifier = Modifier.weight(1f),
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 12.sp,
                            color = color_111,
                        ),
                    )
                    PracticeRecordDetailStatusBadge(
                        controller = controller,
                        status = item.status,
                    )
                }
                if (item.lines.isNotEmpty()) {
                    // The lines are joined with newlines so each poem line renders on its own line
                    // inside a single Text; nothing is drawn when the list is empty.
                    Text(
                        text = item.lines.joinToString("\n"),
                        modifier = Modifier.padding(top = 6.dp),
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 20.sp,
                            color = color_111,
                            weight = FontWeight.Bold,
                            family = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                        ),
                    )
                }
                // The tag chip appears only when the tag has visible text, and it uses the same
                // chip styling as the type label in the base section.
                if (item.tag.isNotBlank()) {
                    Text(
                        text = item.tag,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color(0xFFE5E7F1))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 10.sp,
                            color = Color(0xFF727794),
                        ),
                    )
                }
            }
        }
    }
}

/**
 * English spelling section: words not marked correct come first as full-width cards, followed by
 * correct words laid out two per row.
 */
@Composable
private fun PracticeRecordDetailEnglishSpellingSection(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailEnglishWordItemUi>,
) {
    if (list.isEmpty()) return
    // Status 1 marks a correctly spelled word; those are laid out two per row.
    val wrongItems = list.filter { it.status != 1 }
    // Every status other than 1, including 2 and pending values, goes to wrongItems. Between them
    // the two filters keep every item exactly once, each group in its original relative order.
    val rightItems = list.filter { it.status == 1 }
    Column(
        modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Wrong cards always precede right cards, whatever order the items had in the section.
        wrongItems.forEach { ui ->
            PracticeRecordDetailEnglishSpellingWrongItem(controller, ui)
        }
        // Correct words are paired per row, e.g. 5 right items give chunks of 2, 2 and 1.
        rightItems.chunked(2).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                rowItems.forEach { ui ->
                    PracticeRecordDetailEnglishSpellingRightItem(
                        controller,
                        ui,
                        Modifier.weight(1f),
                    )
                }
                // A lone item in the last chunk gets an empty weighted spacer beside it, so it
                // stays half-width instead of stretching across the row.
                if (rowItems.size == 1) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Full-width card for a word not spelled correctly: the kid's answer line with the badge, the word
 * in large bold type with an optional speaker icon, then the translation when there is one.
 */
@Composable
private fun PracticeRecordDetailEnglishSpellingWrongItem(
    controller: ShareUiPracticeRecordDetailController,
    ui: PracticeRecordDetailEnglishWordItemUi,
) {
    // A blank answer is replaced by the no-answer text before being formatted into the
    // spelling-answer string below.
    val userAnswer = ui.userAnswer.ifBlank { stringResource(Res.string.share_ui_err_book_state_no_answer) }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(Color(0xFFF6F7FB))
            .padding(start = 17.dp, top = 10.dp, end = 10.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // This string comes from Res_2, while the no-answer text above comes from Res.
            Text(
                text = stringResource(Res_2.string.share_ui_practice_record_detail_spelling_answer, userAnswer),
                style = practiceRecordDetailTextStyle(controller, 12.sp, color_111),
            )
            Spacer(modifier = Modifier.weight(1f))
            PracticeRecordDetailStatusBadge(controller, ui.status)
        }
        Row(
            modifier = Modifier.padding(top = 4.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = ui.word,
                modifier = Modifier.weight(1f),
                style = practiceRecordDetailTextStyle(controller, 26.sp, color_111, weight = FontWeight.Bold),
            )
            // The speaker icon appears when either the speech key or the URL is non-blank.
            // Clicking hands key, URL and raw JSON to onPlayAudioClick, which decides what to
            // play.
            if (ui.speechKey.isNotBlank() || ui.speechUrl.isNotBlank()) {
                Image(
                    painter = painterResource(Res.drawable.share_ui_ic_speaker),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(23.dp, 28.dp)
                        .clickableNoRipple {
                            controller.onPlayAudioClick(ui.speechKey, ui.speechUrl, ui.rawJson)
                        },
                )
            }
        }
        // The translation is shown only when non-blank, with a 17sp line height for text that
        // wraps.
        if (ui.translation.isNotBlank()) {
            Text(
                text = ui.translation,
                modifier = Modifier.padding(top = 6.dp),
                style = practiceRecordDetailTextStyle(controller, fontSize = 12.sp, color = color_111, lineHeight = 17.sp),
            )
        }
    }
}

/**
 * One fixed 68dp translate card. The badge sits in the top-end corner, the word 14dp from the top
 * and the translation 38dp from the top, all placed by alignment and padding inside one Box rather
 * than stacked in a Column.
 */
@Composable
private fun PracticeRecordDetailEnglishTranslateItem(
    controller: ShareUiPracticeRecordDetailController,
    item: PracticeRecordDetailEnglishWordItemUi,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .height(68.dp)
            .background(Color(0xFFF5F7FB)),
        contentAlignment = Alignment.TopStart,
    ) {
        PracticeRecordDetailStatusBadge(
            controller,
            item.status,
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 10.dp),
        )
        // The word is limited to one line.
        Text(
            text = item.word,
            style = practiceRecordDetailTextStyle(
                controller,
                fontSize = 17.sp,
                color = color_111,
                weight = FontWeight.Medium,
            ),
            maxLines = 1,
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 17.dp, top = 14.dp, end = 10.dp)
        )
        // The translation is cut to one line with an ellipsis and uses a larger end inset than the
        // word.
        Text(
            text = item.translation,
            style = practiceRecordDetailTextStyle(controller, fontSize = 12.sp, color = color_111),
        overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 17.dp, top = 38.dp, end = 35.dp)
        )
    }
}

/**
 * English translate section: a two-column, non-scrolling grid of
 * PracticeRecordDetailEnglishTranslateItem cards.
 */
@Composable
private fun PracticeRecordDetailEnglishTranslateSection(
    controller: ShareUiPracticeRecordDetailController,
    englishWordItems: List<PracticeRecordDetailEnglishWordItemUi>,
) {
    if (englishWordItems.isEmpty()) return
    // rowHeight and gap must match the card height in PracticeRecordDetailEnglishTranslateItem and
    // the spacedBy values of this grid, or rows are cut off or space is left below them.
    val rowHeight = 68
    val gap = 10
    // Two columns; the fixed height covers every row plus the gaps between rows.
    val rows = (englishWordItems.size + 1) / 2
    // For example, 4 items give rows 2, so height is 2*68 + 1*10 = 146dp. 3 items also give 2
    // rows, the last holding one card.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .height((rows * rowHeight + (rows - 1).coerceAtLeast(0) * gap).dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = false,
    ) {
        // Cells are created by index without keys, so they follow list position.
        items(englishWordItems.size) { index ->
            PracticeRecordDetailEnglishTranslateItem(controller, englishWordItems[index])
        }
    }
}

/**
 * Generic section: numbered cards with the question, the kid's answer or the no-answer text, and
 * the correct answer when the item wasn't right.
 */
@Composable
private fun PracticeRecordDetailGenericSection(
    controller: ShareUiPracticeRecordDetailController,
    genericItems: List<PracticeRecordDetailGenericItemUi>,
) {
    if (genericItems.isEmpty()) return
    Column(
        modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // forEachIndexed supplies the number shown, 1-based and restarting in each section.
        genericItems.forEachIndexed { index, item ->
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF5F7FB))
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = (index + 1).toString(),
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 14.sp,
                            color = color_111,
                            weight = FontWeight.Bold,
                        ),
                        modifier = Modifier.weight(1f),
                    )
                    PracticeRecordDetailStatusBadge(controller, item.status)
                }
                // The question is shown as plain text, unlike the Math renderer's placeholder
                // handling.
                Text(
                    text = item.question,
                    style = practiceRecordDetailTextStyle(
                        controller,
                        fontSize = 14.sp,
                        color = color_111,
                    ),
                    modifier = Modifier.padding(top = 10.dp),
                )
                // The no-answer string is looked up only when userAnswer is blank.
                Text(
                    text = item.userAnswer.ifBlank {
                        stringResource(Res.string.share_ui_err_book_state_no_answer)
                    },
                    style = practiceRecordDetailTextStyle(
                        controller,
                        fontSize = 12.sp,
                        color = color_666,
                    ),
                    modifier = Modifier.padding(top = 6.dp),
                )
                // The correct answer is only shown when the item was not answered correctly.
                if (item.answer.isNotBlank() && item.status != 1) {
                    Text(
                        text = item.answer,
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 12.sp,
                            color = color_111,
                            weight = FontWeight.Bold,
                        ),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * Section dispatcher: adds a header with correct count over total for every type except Math, then
 * picks the renderer for the section type.
 */
@Composable
internal fun PracticeRecordDetailSection(
    controller: ShareUiPracticeRecordDetailController,
    ui: PracticeRecordDetailSectionUi,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (ui.type != PracticeRecordDetailSectionType.Math) {
            // correctCount is passed as index, so the header counter reads correct/total and the
            // highlighted part is the correct count.
            PracticeRecordDetailSectionHeader(
                controller = controller,
                title = ui.title,
                index = ui.correctCount,
                total = ui.totalCount,
            )
        }
        // Each branch keeps only the items of the class its renderer expects, via
        // filterIsInstance. An item of another class in ui.items is left out without error.
        when (ui.type) {
            PracticeRecordDetailSectionType.Math -> {
                PracticeRecordDetailMathSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailMathItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.EnglishTranslate -> {
                PracticeRecordDetailEnglishTranslateSection(
                    controller = controller,
                    englishWordItems = ui.items.filterIsInstance<PracticeRecordDetailEnglishWordItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.EnglishSpelling -> {
                PracticeRecordDetailEnglishSpellingSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailEnglishWordItemUi>(),
                )
            }

            // Grammar reads ui.grammarSections instead of ui.items.
            PracticeRecordDetailSectionType.EnglishGrammar -> {
                PracticeRecordDetailEnglishGrammarSection(
                    controller = controller,
                    sections = ui.grammarSections,
                )
            }

            PracticeRecordDetailSectionType.ChineseBase -> {
                PracticeRecordDetailChineseBaseSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailChineseBaseItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.ChinesePinYin -> {
                PracticeRecordDetailChinesePinYinSection(
                    controller = controller,
                    items = ui.items.filterIsInstance<PracticeRecordDetailChinesePinYinItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.ChinesePoetry -> {
                PracticeRecordDetailChinesePoetrySection(
                    controller = controller,
                    items = ui.items.filterIsInstance<PracticeRecordDetailChinesePoetryItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.ChineseDictation -> {
                PracticeRecordDetailChineseDictationSection(
                    controller = controller,
                    list = ui.items.filterIsInstance<PracticeRecordDetailChineseDictationItemUi>(),
                )
            }

            PracticeRecordDetailSectionType.Generic -> {
                PracticeRecordDetailGenericSection(
                    controller = controller,
                    genericItems = ui.items.filterIsInstance<PracticeRecordDetailGenericItemUi>(),
                )
            }
        }
    }
}

/**
 * Math section: a column of PracticeRecordDetailMathItem cards, 10dp apart and numbered from 1.
 */
@Composable
private fun PracticeRecordDetailMathSection(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailMathItemUi>,
) {
    if (list.isEmpty()) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        list.forEachIndexed { index, item ->
            PracticeRecordDetailMathItem(
                controller = controller,
                index = index,
                ui = item,
            )
        }
    }
}

/**
 * One math card: number and badge, then the question with the correct answers, then the kid's
 * answer line.
 */
@Composable
private fun PracticeRecordDetailMathItem(
    controller: ShareUiPracticeRecordDetailController,
    index: Int,
    ui: PracticeRecordDetailMathItemUi,
) {
    val noAnswer = stringResource(Res.string.share_ui_err_book_state_no_answer)
    // Falls back to the "no answer" text when the kid gave no answer or a blank one
    val kidAnswer = ui.kidAnswers.firstOrNull().orEmpty().ifBlank { noAnswer }

    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF6F7FB))
            .fillMaxWidth()
            .padding(start = 7.dp, top = 7.dp, end = 7.dp, bottom = 5.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = (index + 1).toString(),
                modifier = Modifier.weight(1f),
                style = practiceRecordDetailTextStyle(
                    controller,
                    fontSize = 14.sp,
                    color = color_111,
                    weight = FontWeight.Bold,
                )
            )
            PracticeRecordDetailStatusBadge(
                controller = controller,
                status = ui.status,
            )
        }
        // The question goes to MathQuestionDisplayView with "|____|" as the placeholder and
        // ui.answers as the answers, with the answers in their own colour.
        MathQuestionDisplayView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            config = MathQuestionDisplayViewConfig(
                question = ui.question,
                fontSize = 17.sp,
                color = color_111,
                answerColor = Color(0xFF9087F2),
                fontWeight = FontWeight.Medium,
                fontFamily = controller.resolvedFontFamily,
                placeholder = "|____|",
                answers = ui.answers,
                tokenHorizontalPadding = 2.dp,
                tokenSpacing = 2.dp
            )
        )
        // The kid-answer string resource is formatted with the same "|____|" token as its
        // argument. The view then gets that token as placeholder and the single kidAnswer as
        // answers, so the kid's answer is handed over the same way the correct answers are above.
        // Here the answer colour equals the text colour.
        MathQuestionDisplayView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 4.dp),
            config = MathQuestionDisplayViewConfig(
                question = stringResource(Res.string.share_ui_err_book_kid_answer, "|____|"),
                fontSize = 12.sp,
                color = color_111,
                answerColor = color_111,
                fontWeight = FontWeight.Normal,
                fontFamily = controller.resolvedFontFamily,
                placeholder = "|____|",
                answers = listOf(kidAnswer),
                tokenHorizontalPadding = 2.dp,
                tokenSpacing = 4.dp
            )
        )
    }
}

/**
 * Section header: a bold title followed by a counter in full-width brackets, "（index/total）", in
 * which only the index part gets the highlight span.
 */
@Composable
internal fun PracticeRecordDetailSectionHeader(
    controller: ShareUiPracticeRecordDetailController,
    title: String,
    index: Int,
    total: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = practiceRecordDetailTextStyle(
                controller = controller,
                fontSize = 16.sp,
                color = color_333,
                weight = FontWeight.Bold,
            ),
        )
        // The counter string is built twice from the same values, once to append and once to find
        // the slash. For example, index 3 and total 10 give "（3/10）". The full-width bracket is
        // one char, so start = 1 and indexOf("/") = 2, styling "3". An index of 12 styles the
        // range 1 until 3.
        Text(
            text = buildAnnotatedString {
                "（$index/$total）".let { append(it) }
                // Highlight the current index between the opening bracket and the slash
                addStyle(
                    SpanStyle(
                        color = Color(0xFF60AF78),
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Default,
                    ),
                    start = 1,
                    end = "（$index/$total）".indexOf("/")
                )
            },
            modifier = Modifier.padding(start = 4.dp),
            style = practiceRecordDetailTextStyle(
                controller = controller,
                fontSize = 16.sp,
                color = color_999,
            ),
        )
    }
}

/**
 * Centred status text used for the loading and empty states: 14sp with a 20sp line height, with
 * colour and weight overridable.
 */
@Composable
private fun PracticeRecordDetailStateText(
    controller: ShareUiPracticeRecordDetailController,
    text: String,
    modifier: Modifier = Modifier,
    color: Color = color_666,
    weight: FontWeight? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        style = practiceRecordDetailTextStyle(
            controller = controller,
            fontSize = 14.sp,
            color = color,
            lineHeight = 20.sp,
            weight = weight,
        ),
    )
}

/**
 * Status badge used by every section. The when maps 1 to the right label and 2 to the wrong label,
 * and any other value, including 0 or negatives, to the pending label, each with its own
 * background colour.
 */
@Composable
internal fun PracticeRecordDetailStatusBadge(
    controller: ShareUiPracticeRecordDetailController,
    status: Int,
    modifier: Modifier = Modifier,
) {
    val (text, bg) = when (status) {
        1 -> stringResource(Res_2.string.share_ui_right) to Color(0x4D46D830)
        2 -> stringResource(Res_2.string.share_ui_wrong) to Color(0x4DFF3838)
        else -> stringResource(Res_2.string.share_ui_practice_record_detail_status_pending) to Color(0x4DA2AEBD)
    }
    // clip comes before background so the tint gets rounded corners, and padding after it so the
    // tint spans the padding.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .background(bg)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        style = practiceRecordDetailTextStyle(
            controller = controller,
            fontSize = 10.sp,
            color = color_111,
            lineHeight = 14.sp,
            weight = FontWeight.Medium,
        ),
    )
}

/**
 * Summary card: a fixed 80dp row of three equal-width metrics (total, wrong count, duration),
 * separated by thin dividers.
 */
@Composable
fun PracticeRecordDetailSummaryCard(controller: ShareUiPracticeRecordDetailController, ui: PracticeRecordDetailSummaryUi) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .height(80.dp)
            .fillMaxWidth()
            .background(Color(0xFFF0EFFE)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PracticeRecordDetailSummaryMetric(
            controller = controller,
            value = buildAnnotatedString { ui.totalCount.toString().let { append(it) } },
            label = stringResource(Res_2.string.share_ui_practice_record_detail_stat_total),
            modifier = Modifier.weight(1f)
        )
        PracticeRecordDetailSummaryDivider()
        PracticeRecordDetailSummaryMetric(
            controller = controller,
            value = buildAnnotatedString {
                // Only the wrong count carries its own span colour, which overrides the metric's
                // color_111 text style.
                withStyle(SpanStyle(color = Color(0xFFF14848))) {
                    ui.wrongCount.toString().let { append(it) }
                }
            },
            label = stringResource(Res_2.string.share_ui_practice_record_detail_stat_wrong),
            modifier = Modifier.weight(1f)
        )
        PracticeRecordDetailSummaryDivider()
        PracticeRecordDetailSummaryMetric(
            controller = controller,
            value = formatDuration(ui.durationMillis),
            label = stringResource(Res_2.string.share_ui_practice_record_detail_stat_duration),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun PracticeRecordDetailSummaryDivider() {
    // A 1dp by 13dp vertical rule, centred by the row's vertical alignment.
    Spacer(
        Modifier
            .background(Color(0xFFB7BCC7))
            .size(width = 1.dp, height = 13.dp)
    )
}

@Composable
private fun PracticeRecordDetailSummaryMetric(
    controller: ShareUiPracticeRecordDetailController,
    value: AnnotatedString,
    label: String,
    modifier: Modifier = Modifier
) {
    // fillMaxSize makes each metric take the full 80dp row height, so vertical centring places
    // value and label in the middle of the card.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The style's colour and size are the defaults; spans inside value override them for the
        // styled ranges.
        Text(
            text = value,
            style = practiceRecordDetailTextStyle(
                controller,
                24.sp,
                color_111,
                weight = FontWeight.Bold
            )
        )
        Text(
            text = label,
            style = practiceRecordDetailTextStyle(
                controller,
                12.sp,
                color_666
            )
        )
    }
}

/**
 * Top bar: a 44dp bar below the status bar, with a back button at the start and the title centred
 * across the full width.
 */
@Composable
private fun PracticeRecordDetailTopBar(controller: ShareUiPracticeRecordDetailController) {
    // statusBarsPadding comes before height, so the 44dp is measured below the status-bar inset
    // rather than including it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(44.dp)
    ) {
        // Back button area on the leading edge of the bar
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(44.dp)
                .fillMaxSize()
                .clickableNoRipple(controller::onBackClick)
        ) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(20.dp),
                colorFilter = ColorFilter.tint(color_333)
            )
        }
        // A blank controller title falls back to the default detail title. The arguments are
        // positional: 25.sp is the lineHeight and FontWeight.Bold is the weight.
        Text(
            text = controller.title.ifBlank { stringResource(Res_2.string.share_ui_practice_record_detail_title) },
            modifier = Modifier.align(Alignment.Center),
            style = practiceRecordDetailTextStyle(
                controller,
                18.sp,
                color_111,
                25.sp,
                FontWeight.Bold
            )
        )
    }
}

/**
 * Screen entry point: a gradient header behind a column holding the top bar and a content area.
 * The content area shows the row list or, when there are no rows, a loading, error or empty state.
 */
@Composable
fun PracticeRecordDetailView(
    controller: ShareUiPracticeRecordDetailController,
    modifier: Modifier = Modifier
) {
    // Remembered so the scroll position survives recomposition.
    val listState = rememberLazyListState()
    // rows are rebuilt on each recomposition from controller state: the summary first when
    // present, then one row per display section in order.
    val rows = buildList {
        controller.summary?.let { add(PracticeRecordDetailRow.Summary) }
        addAll(controller.displaySections.map { PracticeRecordDetailRow.Section(it) })
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // Drawn first in the Box, so the column below paints over it; the 244dp gradient fades to
        // white behind the top bar and the first rows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(244.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color(0x669991F2), Color.White)
                    )
                )
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PracticeRecordDetailTopBar(controller)
            // weight(1f) gives the content area the height left under the top bar, so the list and
            // the centred state views fill exactly that space.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // The list is composed only when there are rows, and every state view below
                // requires rows to be empty, so the two never appear together.
                if (rows.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        // Keys must be unique within a LazyColumn, so each section key must differ
                        // from every other section's key and from "summary". Stable keys also keep
                        // per-row state with the right row when sections change.
                        items(
                            rows,
                            // The summary row has a fixed key, each section row uses its section key
                            key = { row ->
                                when (row) {
                                    PracticeRecordDetailRow.Summary -> "summary"
                                    is PracticeRecordDetailRow.Section -> row.section.key
                                }
                            }
                        ) { row ->
                            when (row) {
                                // summary is read again here; if it has become null, this row
                                // renders nothing.
                                PracticeRecordDetailRow.Summary -> controller.summary?.let { PracticeRecordDetailSummaryCard(controller, it) }
                                is PracticeRecordDetailRow.Section ->
                                    PracticeRecordDetailSection(controller, row.section)
                            }
                        }
                    }
                }

                when {
                    // Checks run in order, so loading wins over failure when both flags are set.
                    // Once rows exist, no state view is shown, even while loading or after a
                    // failed load.
                    controller.isInitialLoading && rows.isEmpty() -> {
                        PracticeRecordDetailStateText(
                            controller,
                            stringResource(Res_2.string.share_ui_plan_detail_loading),
                            Modifier.align(Alignment.Center)
                        )
                    }

                    controller.isInitialLoadFailed && rows.isEmpty() -> {
                        // Retry calls requestInitialData on the controller, and the error view
                        // fills the whole content area.
                        ShareUiNetErrorView(
                            controller::requestInitialData,
                            Modifier
                                .align(Alignment.Center)
                                .fillMaxSize(),
                            controller.resolvedFontFamily
                        )
                    }

                    // Reached only when there are no rows and neither the loading nor the failed
                    // flag applies.
                    rows.isEmpty() -> {
                        PracticeRecordDetailStateText(
                            controller,
                            stringResource(Res.string.share_ui_no_data),
                            Modifier.align(Alignment.Center)
                        )
                    }
                }
            }

        }
    }
}

/**
 * Formats milliseconds as hours, minutes and seconds, each number followed by its unit character,
 * dropping a leading zero hour or minute. For example, 3725000 ms gives 3725 s, then "1时2分5秒";
 * 59000 gives "59秒"; 3600000 gives "1时0分0秒".
 */
private fun formatDuration(durationMillis: Long): AnnotatedString {
    // Integer division truncates, so 1999 ms counts as 1 s; negative durations clamp to 0 and
    // format as "0秒".
    val totalSeconds = (durationMillis / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    val text = buildString {
        if (hours > 0) append("${hours}时")
        // Minutes are printed when non-zero or whenever hours are shown, so an hour figure is
        // never followed directly by seconds.
        if (minutes > 0 || hours > 0) append("${minutes}分")
        append("${seconds}秒")
    }
    return buildAnnotatedString {
        append(text)
        // Render each unit character smaller and in the secondary text colour
        listOf("时", "分", "秒").forEach { unit ->
            var startIndex = text.indexOf(unit)
            // indexOf with a moving start finds every occurrence of the unit. Digits never match a
            // unit character, so each unit appears at most once and each styled range covers a
            // single character.
            while (startIndex >= 0) {
                // The span sets color_111 at 12sp on the unit character only, so the digits keep
                // the metric's 24sp bold style.
                addStyle(
                    style = SpanStyle(color = color_111, fontSize = 12.sp),
                    start = startIndex,
                    end = startIndex + 1
                )
                // Searching from startIndex + 1 moves past the current match, so the loop ends
                // once no further occurrence is found.
                startIndex = text.indexOf(unit, startIndex + 1)
            }
        }
    }
}
/**
 * Builds every text style on this screen through commonTextStyle. An unspecified lineHeight and a
 * null weight are passed through unchanged. Call sites often pass fontSize, color, lineHeight and
 * weight positionally, so that parameter order must stay as it is.
 */
@Composable
internal fun practiceRecordDetailTextStyle(
    controller: ShareUiPracticeRecordDetailController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight? = null,
    family: FontFamily? = null,
    useDefaultFamily: Boolean = false
): TextStyle {
    // The family is chosen in this order: an explicit family, then FontFamily.Default when
    // useDefaultFamily is set, then controller.resolvedFontFamily. A non-null family therefore
    // overrides useDefaultFamily.
    val resolvedFamily = family ?: if (useDefaultFamily) FontFamily.Default else controller.resolvedFontFamily
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = weight,
        fontFamily = resolvedFamily
    )
}
