/*
 * Draws a scrolling report of a learner's most frequent mistakes and weak points, grouped by
 * subject and question type, together with its filter header, lesson distribution card, math
 * knowledge table and a full-screen load-failure page. highRateListRow is the entry point for each
 * list row: it reads data and callbacks from ShareUiHighRateErrAndWeakController and passes them
 * to one composable per row kind. Group rows go through HighRateGroupCard, which picks a layout
 * first by the group's source (weak or not) and then by its type. Most content composables filter
 * group.items down to the one display item class they know and skip the rest. All text is styled
 * through the two highRateTextStyle overloads, which take the font family from either the
 * controller or a HighRateMistakeStyle. Only two pieces of UI state live here, the dropdown's open
 * flag and each group's expanded flag; selections, loading and failure flags and retry actions
 * stay in the controller.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.components.ShareUiRemoteImage
import com.tortetra.zalretia.errnotebook.ErrNoteBookPoetryFormatter
import org.jetbrains.compose.resources.painterResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_img_place_holder_1_1
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.tortetra.zalretia.base.ext.clickableNoRippleNoDelay
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.zalretia.base.widgets.rememberDropdownPopupLayout
import zalretia.shareui.generated.resources.share_ui_ic_err_book_down_arrow
import zalretia.shareui.generated.resources.share_ui_ic_err_book_up_arrow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.tortetra.zalretia.base.ui.color_bg
import zalretia.shareui.generated.resources.share_ui_days
import zalretia.shareui.generated.resources.share_ui_err_count
import zalretia.shareui.generated.resources.share_ui_high_rate_current_semester
import zalretia.shareui.generated.resources.share_ui_high_rate_err
import zalretia.shareui.generated.resources.share_ui_no_data
import zalretia.shareui.generated.resources.share_ui_weak
import androidx.compose.foundation.layout.systemBarsPadding
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_999
import com.tortetra.zalretia.base.views.CommonButton
import androidx.compose.material3.Divider
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayViewConfig
import com.tortetra.zalretia.shareui.math.views.MathQuestionDisplayView
import com.tortetra.zalretia.base.ui.color_primary
import androidx.compose.foundation.layout.aspectRatio
import zalretia.shareui.generated.resources.share_ui_collapse
import zalretia.shareui.generated.resources.share_ui_expand
import zalretia.shareui.generated.resources.share_ui_high_rate_weak_diagnosis
import zalretia.shareui.generated.resources.share_ui_hrw_pro_bar
import zalretia.shareui.generated.resources.share_ui_ic_arrow_down
import zalretia.shareui.generated.resources.share_ui_ic_arrow_up
import zalretia.shareui.generated.resources.share_ui_ic_back
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.Path
import com.tortetra.zalretia.base.styles.commonTextStyle

/**
 * Lists the pinyin and simple items of a group as one-line cards, each pairing a trimmed title
 * with its mistake count. Items of any other display type are dropped. When no titled item is
 * left, the function returns without emitting any layout, so an empty group adds nothing under its
 * header.
 */
@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun HighRateChinesePinyinGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    val displayItems = group.items
    // Items with a blank title are skipped
    val sectionTitles = displayItems.mapNotNull { displayItem ->
        val title = if (displayItem is HighRateChinesePinyinSectionDisplayItem) {
            // The title is trimmed before the emptiness check, so a title made only of spaces
            // counts as blank; the labelled return removes that item from the mapped list instead
            // of producing a null pair.
            displayItem.sectionTitle.trim()
                .takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
        } else if (displayItem is HighRateChineseSimpleDisplayItem) {
            displayItem.title.trim()
                .takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
        } else {
            // Any display item that is neither a pinyin section nor a simple item is left out
            // here, before the count is read.
            return@mapNotNull null
        }
        // Both item classes declare mistakeCount separately, so the type is checked again to read
        // it. Only the two types above can reach this point, because every other case has already
        // returned; the else value of 0 therefore never ends up in the list.
        title to when (displayItem) {
            is HighRateChinesePinyinSectionDisplayItem -> {
                displayItem.mistakeCount
            }

            is HighRateChineseSimpleDisplayItem -> {
                displayItem.mistakeCount
            }

            else -> 0
        }
    }
    // Returning here keeps an empty group from adding a full-width column with nothing in it below
    // the group header.
    if (sectionTitles.isEmpty()) {
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The first card gets 12dp of top padding and every later card 10dp, which sets the gap
        // between cards. Example: three titles get paddings of 12, 10 and 10dp.
        sectionTitles.forEachIndexed { index, (sectionTitle, count) ->
            HighRateChinesePinyinItemCard(
                title = sectionTitle,
                count = count,
                controller = style,
                modifier = Modifier.padding(
                    top = if (index == 0) 12.dp else 10.dp
                ),
            )
        }
    }
}

/**
 * Rounded card showing a single pinyin item with its mistake count badge.
 */
@Composable
fun HighRateChinesePinyinItemCard(
    title: String,
    count: Int,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background, so the gray fill follows the 10dp rounded corners. The badge
    // is declared first and the text second, so the text is drawn above the badge; the text's 14dp
    // padding keeps it off the corner.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color = Color(0xFFF6F7FB)),
        contentAlignment = Alignment.Center
    ) {
        // Aligned to the top-start corner of the card. The badge draws nothing when the count is
        // zero or negative, so cards with no mistakes show only the title.
        HighRateMistakeCountBadge(
            style = controller,
            count = count,
            modifier = Modifier.align(Alignment.TopStart)
        )
        // Long titles are cut to a single line ending in an ellipsis, so every card keeps the same
        // height whatever the title length.
        Text(
            text = title,
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 14.dp)
                .fillMaxWidth(),
            style = highRateTextStyle(
                style = controller,
                fontSize = 14.sp,
                color = color_111,
                lineHeight = 20.sp,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Draws each simple item of the group as a poetry card, 12dp below the previous one. Items of
 * other display types are skipped by the filter. The compact flag switches every card to a
 * one-line summary, and a null onItemClick leaves the cards without any click handling.
 */
@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun HighRateChinesePoetryGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
    compact: Boolean,
    onItemClick: ((HighRateChineseSimpleDisplayItem) -> Unit)?
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val chineseSimpleDisplayItems =
            group.items.filterIsInstance<HighRateChineseSimpleDisplayItem>()

        chineseSimpleDisplayItems.forEach { item ->
            HighRateChinesePoetryItem(
                item = item,
                controller = style,
                showSummary = compact,
                onClick = onItemClick,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * Card for one poetry item. In full mode it shows the whole title, which may wrap, and an optional
 * tag below it. With showSummary it shows a single-line summary built from the subtitle, with the
 * title as fallback. The mistake badge sits over the top-end corner in both modes.
 */
@Composable
fun HighRateChinesePoetryItem(
    item: HighRateChineseSimpleDisplayItem,
    controller: HighRateMistakeStyle,
    showSummary: Boolean,
    onClick: ((HighRateChineseSimpleDisplayItem) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF6F7FB))
            .then(
                if (onClick == null) {
                    Modifier
                } else {
                    Modifier.clickableNoRipple {
                        onClick(item)
                    }
                },
            ),
    ) {
        Column(
            modifier = Modifier
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp)
                .fillMaxWidth(),
        ) {
            // The summary is cached under item.title and item.subtitle as keys, so
            // ErrNoteBookPoetryFormatter.summary runs again only when one of the two changes. It
            // receives the subtitle as display text and the title as fallback; in full mode the
            // title is used as it is.
            val title = if (showSummary) {
                remember(item.title, item.subtitle) {
                    ErrNoteBookPoetryFormatter.summary(
                        displayText = item.subtitle,
                        fallbackTitle = item.title,
                    )
                }
            } else {
                item.title
            }
            Text(
                text = title,
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 14.sp,
                    color = color_111,
                    lineHeight = 20.sp,
                ),
                maxLines = if (showSummary) {
                    1
                } else {
                    Int.MAX_VALUE
                },
                overflow = TextOverflow.Ellipsis,
            )
            // The tag chip appears only in full mode and only when the tag has non-blank text, so
            // an empty tag leaves no empty gray chip behind.
            if (!showSummary && !item.tag.isBlank()) {
                Text(
                    text = item.tag,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFFE5E7F1))
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                    style = highRateTextStyle(
                        style = controller,
                        fontSize = 10.sp,
                        color = Color(0xFF727794),
                        lineHeight = 14.sp,
                    ),
                )
            }
        }
        // Declared after the column, so the badge is drawn over the text at the top-end corner of
        // the card; the column's 14dp end padding is the only space kept clear for it.
        HighRateMistakeCountBadge(
            style = controller,
            count = item.mistakeCount,
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}

/**
 * Lays radical images out in a fixed two-column grid whose height is worked out in advance. This
 * composable is reached from rows of a lazy list, and a LazyVerticalGrid measured with unbounded
 * height there cannot size itself, so it gets an explicit height. User scrolling is turned off, so
 * the grid serves only as a layout.
 */
@Composable
private fun HighRateChineseRadicalGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    val items = group.items.filterIsInstance<HighRateChineseRadicalDisplayItem>()
    val columnCount = 2
    // Ceiling division of the item count by the column count. Example: 5 items give (5 + 2 - 1) /
    // 2 = 3 rows, 4 items give 2 rows, and 0 items give 0 rows.
    val rowCount = (items.size + columnCount - 1) / columnCount
    // Example: 3 rows give 58 * 3 + 10 * 2 = 194dp. With no items the spacing term is held at 0,
    // so the height is 0dp rather than -10dp.
    val itemHeight = 58.dp
    // itemHeight must match the 58dp tile size in HighRateChineseRadicalItem, and verticalSpacing
    // must match the grid's spacedBy value, or the fixed height will cut off the last row or leave
    // an empty gap under it.
    val verticalSpacing = 10.dp
    // Height of all rows plus the spacing between them.
    val gridHeight = itemHeight * rowCount + verticalSpacing * (rowCount - 1).coerceAtLeast(0)
    // animateContentSize smooths the height change when the item count, and with it gridHeight,
    // changes between recompositions.
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .animateContentSize(),
    ) {
        // Fixed two columns, 10dp apart in both directions. The height comes from gridHeight, and
        // with scrolling disabled all rows are measured inside that height.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columnCount),
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            userScrollEnabled = false,
        ) {
            // This is the lazy grid items extension, so each radical becomes one cell keyed by
            // position.
            items(items = items) { item ->
                HighRateChineseRadicalItem(
                    item = item,
                    controller = style,
                )
            }
        }
    }
}

/**
 * 58dp gray tile that shows one radical image at 40dp, scaled to fit and centered, with a
 * placeholder drawable, plus the mistake badge at the top-end corner.
 */
@Composable
fun HighRateChineseRadicalItem(
    item: HighRateChineseRadicalDisplayItem,
    controller: HighRateMistakeStyle,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .size(58.dp)
            .background(Color(0xFFF6F7FB)),
        contentAlignment = Alignment.Center,
    ) {
        // Uses the first answer that is not blank as the image URL. If the list is empty or holds
        // only blank strings, orEmpty turns the null into an empty string, which is passed to
        // ShareUiRemoteImage as it stands.
        val imageUrl = item.answers.firstOrNull { it.isNotBlank() }.orEmpty()
        ShareUiRemoteImage(
            url = imageUrl,
            contentDescription = "正确偏旁部首",
            modifier = Modifier
                .size(40.dp),
            contentScale = ContentScale.Fit,
            placeholder = painterResource(Res.drawable.share_ui_img_place_holder_1_1),
        )
        HighRateMistakeCountBadge(
            style = controller,
            count = item.mistakeCount,
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}

/**
 * Wraps stroke characters as 58dp tiles in a FlowRow with 10dp gaps in both directions, so they
 * fill each line and continue on the next. Only simple items are drawn. Each click is forwarded to
 * onItemClick when one is given.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HighRateChineseStrokeGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
    onItemClick: ((HighRateChineseSimpleDisplayItem) -> Unit)?
) {
    FlowRow(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        group.items.filterIsInstance<HighRateChineseSimpleDisplayItem>().forEach { item ->
            HighRateChineseStrokeItem(item, style, onItemClick)
        }
    }
}

@Composable
fun HighRateChineseStrokeItem(
    item: HighRateChineseSimpleDisplayItem,
    controller: HighRateMistakeStyle,
    onClick: ((HighRateChineseSimpleDisplayItem) -> Unit)?
) {
    // The modifier is built in steps so that clickable is appended only for a non-null onClick.
    // Because it comes after clip, size and background, the tap area is the same 58dp rounded
    // tile.
    var modifier = Modifier
        .clip(RoundedCornerShape(8.dp))
        .size(58.dp)
        .background(Color(0xFFF6F7FB))
    if (onClick != null) {
        modifier = modifier.clickableNoRipple { onClick(item) }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Draws the item's title in a character grid. The style's Hanzi font family is used when
        // it is set, and the general resolved family otherwise.
        ShareUiHanziGridText(
            item.title,
            Modifier.size(40.dp),
            controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
            Color(0xFFC0B5F6),
            weight = FontWeight.Normal,
        )
        // Positional arguments map to style, count and modifier. The badge hides itself when the
        // count is zero or negative.
        HighRateMistakeCountBadge(
            controller,
            item.mistakeCount,
            Modifier.align(Alignment.TopEnd)
        )
    }
}

/**
 * Dropdown field that shows the label of the option whose key equals selectedKey and opens a popup
 * listing every option. Picking an option closes the popup and reports the option through
 * onOptionSelected. The open flag is local state; the controller is read here only to resolve the
 * font for text styles, so the caller must update selectedKey after a selection.
 */
@Composable
internal fun HighRateDropdown(
    controller: ShareUiHighRateErrAndWeakController,
    modifier: Modifier = Modifier,
    selectedKey: Int,
    options: List<ShareUiHighRateErrAndWeakDropdownOption>,
    backgroundColor: Color,
    onOptionSelected: (ShareUiHighRateErrAndWeakDropdownOption) -> Unit
) {
    // Remembered so the open state survives recomposition; it goes back to closed when the
    // dropdown leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    // Built from the option count. Its anchorModifier goes on the outer box and its offset on the
    // popup, so both have to come from this same instance.
    val popupLayout = rememberDropdownPopupLayout(options.size)

    Box(modifier = modifier.then(popupLayout.anchorModifier)) {
        // Tapping anywhere on the field toggles the popup. The order clip, fill, background, click
        // keeps the tap area on the rounded field.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .background(backgroundColor)
                .clickableNoRippleNoDelay { expanded = !expanded }
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Label of the option whose key matches the current selection, empty if none matches
                val selectedLabel = options.firstOrNull { it.key == selectedKey }?.label ?: ""
                Text(
                    text = selectedLabel,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = highRateTextStyle(controller, 12.sp, color_333, 17.sp)
                )
                // The arrow icon follows the open state, pointing up while the list is shown.
                Image(
                    painter = painterResource(
                        if (expanded) Res.drawable.share_ui_ic_err_book_up_arrow
                        else Res.drawable.share_ui_ic_err_book_down_arrow
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .width(7.dp)
                        .height(4.5.dp)
                )
            }
        }

        // The popup exists in the composition only while expanded is true. With focusable set, it
        // takes input focus, and any dismiss request it raises sets the flag back to false.
        if (expanded) {
            Popup(
                alignment = Alignment.TopStart,
                offset = popupLayout.offset,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true)
            ) {
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                ) {
                    // Options are listed in the order given. A null label shows as an empty row,
                    // which can still be tapped.
                    options.forEach { option ->
                        Text(
                            text = option.label ?: "",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 8.dp)
                                .clickableNoRippleNoDelay {
                                    // The flag is cleared before the callback runs, so the popup
                                    // is already closing when the caller handles the choice.
                                    expanded = false
                                    onOptionSelected(option)
                                },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = highRateTextStyle(controller, 12.sp, color_333, 17.sp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared colors: a purple for section dots, a gray for card fills, and a red and a green for wrong
 * and right answers in the grammar cards.
 */
private val HighRateSectionPurple = Color(0xFF9991F2)
private val HighRateCardGray = Color(0xFFF6F7FB)
private val HighRateKidWrongRed = Color(0xFFE9695A)
private val HighRateRightGreen = Color(0xFF4EBB3C)
/**
 * Marker that splits grammar sentence content into parts; each occurrence stands for one blank.
 * The math question card passes the same literal as its placeholder.
 */
private const val HighRateBlank = "|____|"

/**
 * One row with an 8dp purple dot and the bold section title 4dp to its right, placed at the start
 * of the full width.
 */
@Composable
internal fun HighRateEnglishGrammarHeader(
    title: String,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Spacer(
            modifier = Modifier
                .clip(CircleShape)
                .size(8.dp)
                .background(HighRateSectionPurple)
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp),
            style = highRateTextStyle(
                controller,
                12.sp,
                color_111,
                17.sp,
                FontWeight.Bold
            )
        )
    }
}

/**
 * Card for one grammar question. In practiceResultMode it shows only the sentence with row.answers
 * filled in. Otherwise it shows two labelled rows: the kid's answers in red above the correct
 * answers in green, both filled into the same content.
 */
@Composable
internal fun HighRateEnglishGrammarItem(
    row: HighRateEnglishGrammarRowDisplayItem,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier,
    practiceResultMode: Boolean = false
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(HighRateCardGray),
        contentAlignment = Alignment.TopStart
    ) {
        // Declared first, so the sentence text is drawn above the badge. The badge itself draws
        // nothing when the count is zero or less.
        HighRateMistakeCountBadge(
            controller,
            row.mistakeCount,
            Modifier.align(Alignment.TopEnd)
        )
        if (practiceResultMode) {
            // In result mode the end padding grows from 12dp to 28dp only when a badge will be
            // drawn, so the sentence text stays clear of the top-end corner.
            HighRateEnglishGrammarSentence(
                style = controller,
                content = row.content,
                userAnswers = row.answers,
                modifier = Modifier.padding(
                    start = 12.dp,
                    top = 12.dp,
                    end = if (row.mistakeCount > 0) 28.dp else 12.dp,
                    bottom = 12.dp
                )
            )
        } else {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Label texts come from string resources. The first color gives the label
                // background and the second the color of the filled answers.
                HighRateEnglishGrammarAnswerRow(
                    controller,
                    stringResource(Res_2.string.share_ui_wrong),
                    row.content,
                    row.kidAnswers,
                    Color(0x4DFF3838),
                    HighRateKidWrongRed
                )
                // The trailing 10dp is the top padding that separates the right-answer row from
                // the wrong-answer row above it.
                HighRateEnglishGrammarAnswerRow(
                    controller,
                    stringResource(Res_2.string.share_ui_right),
                    row.content,
                    row.answers,
                    Color(0x4D46D830),
                    HighRateRightGreen,
                    10.dp
                )
            }
        }
    }
}

/**
 * Builds one annotated sentence by splitting content at every blank marker and inserting answers
 * between the parts. Inserted answers are bold, 14sp, in the default font family and in
 * rightTextColor, on top of the base style given to the Text.
 */
@Composable
private fun HighRateEnglishGrammarSentence(
    style: HighRateMistakeStyle,
    content: String,
    userAnswers: List<String>,
    rightTextColor: Color = HighRateRightGreen,
    modifier: Modifier = Modifier
) {
    // Cached by content only. Example: "I |____| a |____|." splits into ["I ", " a ", "."], three
    // parts for two blanks. The answers are not part of the key and are applied again on each
    // recomposition.
    val parts = remember(content) { content.split(HighRateBlank) }
    // Each blank between two parts is filled with the matching answer, or a placeholder when it is blank
    val annotatedString = buildAnnotatedString {
        parts.forEachIndexed { index, part ->
            if (index > 0) {
                val blankIndex = index - 1
                if (blankIndex < userAnswers.size) {
                    withStyle(
                        SpanStyle(
                            color = rightTextColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Default
                        )
                    ) {
                        // A blank answer string is replaced by the no-answer resource text, which
                        // still gets the answer span style.
                        append(userAnswers[blankIndex].ifBlank { stringResource(Res.string.share_ui_err_book_state_no_answer) })
                    }
                }
            }
            append(part)
        }
    }
    // The spans override color, size, weight and font family only inside the answers; the rest of
    // the sentence uses the base 14sp, 20sp line height style.
    Text(
        text = annotatedString,
        modifier = modifier.fillMaxWidth(),
        style = highRateTextStyle(
            style,
            14.sp,
            color_111,
            20.sp
        )
    )
}

/** 以两列网格展示英文单词；薄弱项分组会先转换成单词条目。 */
@Composable
private fun HighRateEnglishWordGroup(group: ShareUiHighRateErrAndWeakDisplayGroup, style: HighRateMistakeStyle) {
    val items = when (group.source) {
        // Weak chips are mapped to word items with mistakeCount 0, so no badge is shown, and the
        // chip's description becomes the translation line.
        ShareUiHighRateErrAndWeakDisplaySource.Weak -> group.items.filterIsInstance<HighRateWeakChipDisplayItem>().map {
            HighRateEnglishWordDisplayItem(
                word = it.content,
                translation = it.description,
                mistakeCount = 0,
                rawJson = it.rawJson
            )
        }
        else -> group.items.filterIsInstance<HighRateEnglishWordDisplayItem>()
    }

    // Returning before the grid keeps an empty group from adding a zero-height grid with 14dp of
    // top padding.
    if (items.isEmpty()) {
        return
    }

    // The grid sits inside a lazy list, so it needs an explicit height: 78dp for each row of two,
    // which is a 68dp tile plus a 10dp gap. Example: 5 items give (5 + 1) / 2 = 3 rows and 234dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .height((78 * ((items.size + 1) / 2)).dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(items) { item ->
            HighRateEnglishWordItem(item, style)
        }
    }
}

/** 单个英文词块：单词、可选标签与释义，错题次数大于 0 时在右上角显示角标。 */
@Composable
fun HighRateEnglishWordItem(
    item: HighRateEnglishWordDisplayItem,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier,
    showTag: Boolean = true
) {
    // Fixed 68dp height; the row height used by HighRateEnglishWordGroup depends on this value.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .height(68.dp)
            .background(Color(0xFFF6F7FB))
    ) {
        // End padding grows from 16dp to 42dp only when a badge will be drawn, which keeps the
        // word and translation clear of the top-end corner.
        Column(modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = if (item.mistakeCount > 0) 42.dp else 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The word takes the remaining width through its weight, so the tag keeps its own
                // width, capped at 64dp, and long words end in an ellipsis.
                Text(
                    text = item.word,
                    modifier = Modifier.weight(1f),
                    style = highRateTextStyle(
                        style = controller,
                        fontSize = 17.sp,
                        color = color_111,
                        lineHeight = 20.sp,
                        weight = FontWeight.Bold
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The tag appears only when the caller allows it through showTag and the tag has
                // non-blank text.
                if (showTag && item.tag.isNotBlank()) {
                    Text(
                        text = item.tag,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .widthIn(max = 64.dp),
                        style = highRateTextStyle(
                            style = controller,
                            fontSize = 10.sp,
                            color = Color(0xFF727794),
                            lineHeight = 14.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = item.translation,
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 12.sp,
                    color = color_111,
                    lineHeight = 17.sp
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Checked here to match the padding choice above. HighRateMistakeCountBadge would also
        // draw nothing for a count of 0.
        if (item.mistakeCount > 0) {
            HighRateMistakeCountBadge(
                style = controller,
                count = item.mistakeCount,
                modifier = Modifier.align(Alignment.TopEnd)
            )
        }
    }
}

// Content drawn for each row of the view's lazy list.
@Composable
internal fun LazyItemScope.highRateListRow(
    controller: ShareUiHighRateErrAndWeakController,
    index: Int,
    item: HighRateErrAndWeakListRow,
) {
    // Each row kind maps to one composable. The VIP bar, filter bar, top knowledge card, math weak
    // rows and lessons card take the controller or its callback. The other rows get
    // controller.mistakeStyle(), which is called again on every recomposition.
    when (item) {
        // A bound function reference, so a tap on the banner calls
        // controller.onWeakDiagnosisClick.
        HighRateErrAndWeakListRow.VipTabBar -> HighRateVipTabBar(controller::onWeakDiagnosisClick)
        HighRateErrAndWeakListRow.TodayBar -> HighRateFilterBar(controller)
        is HighRateErrAndWeakListRow.MathTopKnowledge -> {
            // item.isLast becomes continuePractice, which rounds the card's bottom corners and
            // adds 16dp of bottom padding.
            HighRateMathTopKnowledgeCard(controller, item.isLast)
        }

        HighRateErrAndWeakListRow.MathTypicalHeader -> {
            HighRateMathTypicalHeaderRow(controller.mistakeStyle())
        }

        is HighRateErrAndWeakListRow.MathSubSectionHeader -> {
            HighRateMathSubSectionHeaderRow(
                controller.mistakeStyle(),
                item.title,
                item.count,
            )
        }

        is HighRateErrAndWeakListRow.MathItem -> {
            HighRateMathItemRow(
                controller.mistakeStyle(),
                item.item,
                item.isLastInList,
            )
        }

        is HighRateErrAndWeakListRow.MathWeakItem -> {
            HighRateMathWeakItemRow(controller, item.item, item.isLastInList)
        }

        HighRateErrAndWeakListRow.LessonsScope -> HighRateLessonsScopeView(controller)
        is HighRateErrAndWeakListRow.Group -> {
            // The card rounds its bottom corners only when the group equals the last entry of
            // controller.displayGroups. The check uses equals, so a group equal to the last one is
            // rounded too, and an empty list matches no group.
            HighRateGroupCard(
                item.group,
                item.group == controller.displayGroups.lastOrNull(),
                controller.mistakeStyle(),
            )
        }
    }
}

private val noOp: () -> Unit = {}

private fun isDateSelected(controller: ShareUiHighRateErrAndWeakController): Boolean {
    return controller.selectedDate.isNotBlank()
}

private fun bottomActionClick(controller: ShareUiHighRateErrAndWeakController): () -> Unit {
    return {
        controller.onBottomActionClick()
    }
}

private fun textbookSelected(
    controller: ShareUiHighRateErrAndWeakController,
): (ShareUiHighRateErrAndWeakDropdownOption) -> Unit {
    return { option ->
        controller.onTextbookSelected(option.key)
    }
}

/**
 * Header block with two tabs, a section title, a three-way time range picker on the error tab, an
 * error line after a failed filter request, and a no-data box. Taps call
 * controller.onFilterTabSelected and onTimeRangeSelected. The selected tab and range are read back
 * from the controller, so the highlighting changes only when the controller's values change.
 */
@Composable
private fun HighRateFilterBar(
    controller: ShareUiHighRateErrAndWeakController
) {
    // There is content only when a date is selected and the controller reports filter bar content.
    // Example: a blank selectedDate gives false whatever hasFilterBarContent() returns, and the
    // panel then closes with rounded corners and the no-data box.
    val hasFilterBarContent = !controller.selectedDate.isBlank() && controller.hasFilterBarContent()
    val selectedFilterTab = controller.selectedFilterTab
    val selectedTimeRange = controller.selectedTimeRange

    Box(
        modifier = Modifier
            .padding(top = 16.dp)
            .fillMaxWidth()
    ) {
        // A 60dp purple strip behind the tabs. The white panel below starts 44dp down, so it
        // covers the strip's last 16dp, and the strip shows behind the panel's rounded top
        // corners.
        Spacer(
            modifier = Modifier
                .clip(
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp,
                    )
                )
                .fillMaxWidth()
                .height(60.dp)
                .background(Color(0xFFAEA8F9)),
        )
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // 44dp tall including 12dp of top padding, which leaves 32dp for the tab columns below
            // the top edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // Each tab column holds the 22dp label and, only for the selected tab, the pulsing
                // indicator dot under it.
                Column(
                    modifier = Modifier.width(85.dp).height(26.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    // A selected tab gets a solid fill and a zero-width border; an unselected one
                    // is transparent with a 1dp translucent white outline. wrapContentSize comes
                    // last, so clip, fill, border and click cover the full 85 by 22dp area while
                    // the text is centered inside it.
                    Text(
                        text = stringResource(Res.string.share_ui_high_rate_err),
                        style = highRateTextStyle(
                            controller,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            weight = FontWeight.Bold,
                            color = Color.White
                        ),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .fillMaxWidth()
                            .height(22.dp)
                            .background(
                                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                                    Color(0xFF8379EE)
                                } else {
                                    Color.Transparent
                                }
                            )
                            .border(
                                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                                    BorderStroke(0.dp, Color.Transparent)
                                } else {
                                    BorderStroke(1.dp, Color(0x99FFFFFF))
                                },
                                RoundedCornerShape(6.dp)
                            )
                            .clickableNoRipple {
                                controller.onFilterTabSelected(ShareUiHighRateErrAndWeakFilterTab.HighRateErr)
                            }
                            .wrapContentSize(androidx.compose.ui.Alignment.Center)
                    )
                    // The dot enters the composition each time this tab becomes selected, which
                    // restarts its pulse from the low alpha.
                    if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                        SelectedTabIndicator()
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                Column(
                    modifier = Modifier.width(85.dp).height(26.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    // Same layout as the first tab, driven by the Weak value of the filter tab.
                    Text(
                        text = stringResource(Res_2.string.share_ui_weak),
                        style = highRateTextStyle(
                            controller,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            weight = FontWeight.Bold,
                            color = Color.White
                        ),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .fillMaxWidth()
                            .height(22.dp)
                            .background(
                                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
                                    Color(0xFF8379EE)
                                } else {
                                    Color.Transparent
                                }
                            )
                            .border(
                                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
                                    BorderStroke(0.dp, Color.Transparent)
                                } else {
                                    BorderStroke(1.dp, Color(0x99FFFFFF))
                                },
                                RoundedCornerShape(6.dp)
                            )
                            .clickableNoRipple {
                                controller.onFilterTabSelected(ShareUiHighRateErrAndWeakFilterTab.Weak)
                            }
                            .wrapContentSize(androidx.compose.ui.Alignment.Center)
                    )
                    if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
                        SelectedTabIndicator()
                    }
                }
            }
            // White panel. When hasFilterBarContent is true its bottom corners stay square and its
            // bottom padding is 0, so it joins the rows below. Otherwise both become 16dp and the
            // panel ends on its own.
            Column(
                modifier = Modifier
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp,
                            topEnd = 16.dp,
                            bottomEnd = if (hasFilterBarContent) 0.dp else 16.dp,
                            bottomStart = if (hasFilterBarContent) 0.dp else 16.dp,
                        )
                    )
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(
                        start = 20.dp,
                        top = 20.dp,
                        end = 20.dp,
                        bottom = if (hasFilterBarContent) 0.dp else 20.dp
                    )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    Spacer(
                        modifier = Modifier
                            .clip(RoundedCornerShape(2.dp))
                            .width(4.dp)
                            .height(16.dp)
                            .background(Color(0xFF9991F2))
                    )
                    // The Weak tab shows a count from weakTotalCount(), with the number in purple
                    // between two fixed text pieces. The other tab shows a title chosen by
                    // category.
                    if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
                        Text(
                            text = buildAnnotatedString {
                                append("薄弱点：")
                                withStyle(SpanStyle(color = Color(0xFF9991F2))) {
                                    append(controller.weakTotalCount().toString())
                                }
                                append("个")
                            },
                            modifier = Modifier.padding(start = 8.dp),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 16.sp,
                                lineHeight = 22.sp,
                                color = Color.Black,
                                weight = FontWeight.Bold
                            )
                        )
                    } else {
                        // Math categories use a fixed literal title; every other category uses the
                        // same resource string as the first tab's label.
                        val title = if (controller.isMathCategory()) {
                            "易错知识点"
                        } else {
                            stringResource(Res.string.share_ui_high_rate_err)
                        }
                        Text(
                            text = title,
                            modifier = Modifier.padding(start = 8.dp),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 16.sp,
                                lineHeight = 22.sp,
                                color = Color.Black,
                                weight = FontWeight.Bold
                            )
                        )
                    }
                    // The legend square and the error-count label appear only on the error tab
                    // outside math categories. The weight spacer pushes them to the end of the
                    // row.
                    if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr && !controller.isMathCategory()) {
                        Spacer(modifier = Modifier.weight(1f))
                        Spacer(
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 0.dp,
                                        topEnd = 6.dp,
                                        bottomEnd = 0.dp,
                                        bottomStart = 3.dp,
                                    )
                                )
                                .size(10.dp)
                                .background(Color(0xFFF8BDC0))
                        )
                        Text(
                            text = stringResource(Res.string.share_ui_err_count),
                            modifier = Modifier.padding(start = 4.dp),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                                color = Color(0xFF8C8C8C)
                            )
                        )
                    }
                }
                // Time range segments show only on the error tab. The row is 180dp wide; after two
                // 0.5dp dividers, the three weight-1 segments share 179dp, about 59.7dp each.
                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                    Row(
                        modifier = Modifier
                            .padding(top = 10.dp, bottom = 10.dp)
                            .width(180.dp)
                            .height(20.dp)
                    ) {
                        // Only the outer corners of the first and last segments are rounded, so
                        // the three form one pill. The selected segment gets a purple fill and
                        // white text; the day count is passed to the resource string as a format
                        // argument.
                        Text(
                            text = stringResource(Res.string.share_ui_days, 15),
                            modifier = Modifier
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 10.dp,
                                        topEnd = 0.dp,
                                        bottomEnd = 0.dp,
                                        bottomStart = 10.dp,
                                    )
                                )
                                .weight(1f)
                                .fillMaxHeight()
                                .background(
                                    color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.Days15) {
                                        Color(0xFF8379EE)
                                    } else {
                                        color_bg
                                    }
                                )
                                .clickableNoRipple {
                                    controller.onTimeRangeSelected(ShareUiHighRateErrAndWeakTimeRange.Days15)
                                }
                                .wrapContentSize(androidx.compose.ui.Alignment.Center),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 12.sp,
                                lineHeight = 12.sp,
                                color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.Days15) {
                                    Color.White
                                } else {
                                    Color(0xFF8C8C8C)
                                }
                            )
                        )

                        Spacer(
                            modifier = Modifier
                                .width(0.5.dp)
                                .fillMaxHeight()
                                .background(Color(0x33979797))
                        )
                        Text(
                            text = stringResource(Res.string.share_ui_days, 30),
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(
                                    color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.Days30) {
                                        Color(0xFF8379EE)
                                    } else {
                                        color_bg
                                    }
                                )
                                .clickableNoRipple {
                                    controller.onTimeRangeSelected(ShareUiHighRateErrAndWeakTimeRange.Days30)
                                }
                                .wrapContentSize(androidx.compose.ui.Alignment.Center),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 12.sp,
                                lineHeight = 12.sp,
                                color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.Days30) {
                                    Color.White
                                } else {
                                    Color(0xFF8C8C8C)
                                }
                            )
                        )

                        Spacer(
                            modifier = Modifier
                                .width(0.5.dp)
                                .fillMaxHeight()
                                .background(Color(0x33979797))
                        )
                        Text(
                            text = stringResource(Res.string.share_ui_high_rate_current_semester),
                            modifier = Modifier
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 0.dp,
                                        topEnd = 10.dp,
                                        bottomEnd = 10.dp,
                                        bottomStart = 0.dp,
                                    )
                                )
                                .weight(1f)
                                .fillMaxHeight()
                                .background(
                                    color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.CurrentSemester) {
                                        Color(0xFF8379EE)
                                    } else {
                                        color_bg
                                    }
                                )
                                .clickableNoRipple {
                                    controller.onTimeRangeSelected(ShareUiHighRateErrAndWeakTimeRange.CurrentSemester)
                                }
                                .wrapContentSize(androidx.compose.ui.Alignment.Center),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 12.sp,
                                lineHeight = 12.sp,
                                color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.CurrentSemester) {
                                    Color.White
                                } else {
                                    Color(0xFF8C8C8C)
                                }
                            )
                        )
                    }
                }
                // Shown whenever controller.isFilterRequestFailed is true, as a fixed red message
                // under the picker.
                if (controller.isFilterRequestFailed) {
                    Text(
                        text = "筛选结果加载失败，已恢复到上一次成功条件",
                        modifier = Modifier.padding(bottom = 10.dp),
                        style = highRateTextStyle(
                            controller,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            color = Color(0xFFE9695A)
                        )
                    )
                }
                // The 80dp no-data box is what fills the panel when the rounded bottom corners and
                // the 20dp bottom padding apply.
                if (!hasFilterBarContent) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        Text(
                            text = stringResource(Res.string.share_ui_no_data),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 18.sp,
                                color = color_333
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * 5dp white dot whose alpha pulses between 0.25 and 1, 800ms each way with linear easing, for as
 * long as it stays in the composition.
 */
@Composable
private fun SelectedTabIndicator() {
    // Remembered so the animation's current value survives recomposition instead of restarting at
    // each frame.
    val indicatorAlpha = remember { Animatable(0.25f) }

    // Keyed on Unit, so the effect starts once each time the dot enters the composition and is
    // cancelled when it leaves. snapTo resets the alpha first; the infinite animateTo then keeps
    // running until cancelled.
    LaunchedEffect(Unit) {
        indicatorAlpha.snapTo(0.25f)
        indicatorAlpha.animateTo(
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 800,
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Reverse
            )
        )
    }
    val dotSize = 5.dp

    // Reading indicatorAlpha.value during composition means the dot recomposes on every animation
    // frame to pick up the new alpha.
    Box(
        modifier = Modifier
            .width(dotSize)
            .height(dotSize)
            .clip(CircleShape)
            .background(
                Color.White.copy(alpha = indicatorAlpha.value)
            )
    )
}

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
    // Expanded state is keyed on rawJson, title and count, so it goes back to expanded whenever
    // any of them changes. Example: a group the user collapsed opens again when its count goes
    // from 3 to 4.
    val expanded = remember(group.rawJson, group.title, group.count) {
        mutableStateOf(true)
    }
    // Top corners are always square and the bottom ones round only when rounded is true, so
    // consecutive cards form one white block. animateContentSize comes before the padding and
    // animates the height change on expand and collapse.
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
        // The header toggles the local flag. For weak groups it adds no click, so those groups
        // stay expanded.
        HighRateMistakeGroupHeader(
            group = group,
            controller = controller,
            expanded = expanded.value,
            onToggle = { expanded.value = !expanded.value },
        )
        if (expanded.value) {
            // Weak groups skip the type switch and use the weak layouts. compact and the click
            // callbacks have no effect on them.
            if (group.source == ShareUiHighRateErrAndWeakDisplaySource.Weak) {
                HighRateWeakGroupContent(group = group, style = controller)
            } else {
                // Every type has a branch. ChineseBasic and GenericWeak draw nothing under the
                // header when the source is not weak.
                when (group.type) {
                    ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation -> {
                        HighRateChineseDictationGroup(group = group, style = controller)
                    }

                    ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin -> {
                        HighRateChinesePinyinGroup(group = group, style = controller)
                    }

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
                        // The compact layout wraps tiles in a FlowRow, which needs no precomputed
                        // height, instead of using the fixed-height grid.
                        if (compact) {
                            HighRateChineseCompactRadicalGroup(group = group, style = controller)
                        } else {
                            HighRateChineseRadicalGroup(group = group, style = controller)
                        }
                    }

                    // Both English types share the two-column word grid.
                    ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation,
                    ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord,
                    -> {
                        HighRateEnglishWordGroup(group = group, style = controller)
                    }

                    ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar -> {
                        HighRateEnglishGrammarGroup(group = group, style = controller)
                    }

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
 * Row with the course name and the count badge at the end. The controller overload of
 * highRateTextStyle styles the name, and controller.mistakeStyle() supplies the badge style.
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
        HighRateMistakeCountBadge(
            style = controller.mistakeStyle(),
            count = item.count,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

// Lesson distribution card; shows nothing for math categories or when there is nothing to load or show.
@Composable
private fun HighRateLessonsScopeView(controller: ShareUiHighRateErrAndWeakController) {
    if (controller.isMathCategory()) return
    val items = controller.lessonScopeItems()
    if (items.isEmpty() && !controller.isLessonDistributionLoading && !controller.isLessonDistributionFailed) return
    Column(
        modifier = Modifier
            .padding(top = 10.dp, bottom = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, top = 5.dp, end = 20.dp, bottom = 16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp)
        ) {
            Spacer(
                Modifier
                    .clip(RoundedCornerShape(2.dp))
                    .width(4.dp)
                    .height(16.dp)
                    .background(Color(0xFF9991F2))
            )
            Text(
                text = "课程分布",
                style = highRateTextStyle(controller, 16.sp, color_111, 22.sp, weight = FontWeight.Medium),
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        // Loading takes priority over failure, and failure over items, so items are drawn only
        // when neither flag is set.
        if (controller.isLessonDistributionLoading) {
            Text(
                text = "加载中...",
                style = highRateTextStyle(controller, 12.sp, color_999, 17.sp),
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp)
            )
        } else if (controller.isLessonDistributionFailed) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp).fillMaxWidth()
            ) {
                Text(
                    text = "课程分布加载失败",
                    style = highRateTextStyle(controller, 12.sp, Color(0xFFE9695A), 17.sp)
                )
                // Tapping the retry text calls controller.retryLessonDistribution(); what the card
                // shows next depends on the flags the controller sets afterwards.
                Text(
                    text = "重试",
                    style = highRateTextStyle(controller, 12.sp, Color(0xFF8379EE), 17.sp, weight = FontWeight.Medium),
                    modifier = Modifier.padding(start = 8.dp).clickableNoRipple { controller.retryLessonDistribution() }
                )
            }
        } else if (items.isNotEmpty()) {
            // Items are stacked with 5dp between them, in the order lessonScopeItems() returns.
            Column(modifier = Modifier.padding(top = 8.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                items.forEach { item ->
                    HighRateLessonItem(item, controller)
                }
            }
        }
    }
}

/**
 * Full-screen failure page: a title bar with an empty title and the back action, a centered
 * message pair, and a reload button that calls onRetry. The two weighted spacers split the free
 * height evenly, so the message and button sit in the vertical middle below the bar.
 */
@Composable
internal fun HighRateLoadFailed(
    controller: ShareUiHighRateErrAndWeakController,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier.fillMaxSize().background(Color(0xFFF6F7FB))
    ) {
        // systemBarsPadding keeps the title bar and button out of the system bar areas, while the
        // gray background behind still fills the whole screen.
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HighRateTitleBar(controller, "", onBack, modifier = Modifier)
            Spacer(Modifier.weight(1f))
            Text(
                text = "加载失败",
                style = highRateTextStyle(controller, 18.sp, color_333, weight = FontWeight.Medium)
            )
            Text(
                text = "请检查网络后重试",
                style = highRateTextStyle(controller, 14.sp, color_666),
                modifier = Modifier.padding(top = 8.dp)
            )
            CommonButton(
                Modifier.padding(top = 16.dp).width(188.dp),
                47,
                4,
                12,
                "重新加载",
                highRateTextStyle(controller, 16.sp, Color.White, weight = FontWeight.Medium)
            ) { onRetry() }
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Shows a math question through MathQuestionDisplayView, with the blank marker in the question
 * replaced by answers. Plain mode shows only the reference answers in the body color and passes an
 * answer placeholder. Otherwise the reference answers are green and the kid's answers are shown in
 * red as well.
 */
@Composable
internal fun HighRateMathQuestionCardContent(
    style: HighRateMistakeStyle,
    item: HighRateMathQuestionRowDisplayItem,
    isPlain: Boolean,
) {
    val noAnswerText = stringResource(Res.string.share_ui_err_book_state_no_answer)
    val normalizedContent = item.content
    // An empty answer list becomes one no-answer entry, and each blank answer is replaced by the
    // same text. Example: ["3", " "] becomes ["3", the no-answer text], and [] becomes [the
    // no-answer text].
    val normalizedAnswers = item.answers.ifEmpty { listOf(noAnswerText) }.map {
        if (it.isBlank()) noAnswerText else it
    }
    // Base config shared by both views. The kid's view copies it and changes only answers and
    // answerColor, so question, placeholder, fonts and spacing stay the same in both.
    val mathQuestionDisplayViewConfig = MathQuestionDisplayViewConfig(
        question = normalizedContent,
        placeholder = "|____|",
        answers = normalizedAnswers,
        fontSize = 14.sp,
        lineHeight = 18.sp,
        color = color_111,
        answerColor = if (isPlain) color_111 else Color(0xFF4DBB3B),
        fontWeight = FontWeight.Bold,
        fontFamily = style.resolvedFontFamily,
        tokenSpacing = 1.dp,
        answerPlaceholder = if (isPlain) "（ ）" else null,
    )
    val resolvedSpacing = 4.dp
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(resolvedSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Outside plain mode the kid's own answers are shown first, above the reference answers.
        if (!isPlain) {
            // Same normalization as the reference answers: an empty list gives one no-answer entry
            // and blank entries are replaced.
            val kidAnswers = item.kidAnswers.ifEmpty { listOf(noAnswerText) }.map {
                if (it.isBlank()) noAnswerText else it
            }
            MathQuestionDisplayView(
                modifier = Modifier.fillMaxWidth(),
                config = mathQuestionDisplayViewConfig.copy(
                    answers = kidAnswers,
                    answerColor = Color(0xFFE9695A),
                ),
            )
        }
        MathQuestionDisplayView(
            modifier = Modifier.fillMaxWidth(),
            config = mathQuestionDisplayViewConfig,
        )
    }
}

/**
 * White row with a purple dot, the title and the count in parentheses, with 10dp top padding and
 * no bottom padding. continuePractice rounds the top corners to 16dp so the row can start a new
 * white block.
 */
@Composable
fun HighRateMathSubSectionHeaderRow(
    controller: HighRateMistakeStyle,
    title: String,
    count: Int,
    continuePractice: Boolean = false,
) {
    val topCornerRadius = if (continuePractice) 16.dp else 0.dp
    Row(
        modifier = Modifier.clip(
            RoundedCornerShape(
                topStart = topCornerRadius,
                topEnd = topCornerRadius
            )
        ).fillMaxWidth().background(Color.White) .padding(
            start = 20.dp,
            top = 10.dp,
            end = 20.dp
        )
        ,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
            Spacer(
                modifier = Modifier
                    .clip(CircleShape)
                    .size(8.dp)
                    .background(Color(0xFF9991F2))
            )
        Text(
            text = title,
            modifier = Modifier
                .padding(
                    start = 4.dp
                ),
            style = highRateTextStyle(
                controller,
                12.sp,
                color_111,
                17.sp,
                FontWeight.Medium,
            ),
        )
        Text(
            text = "（$count）",
            modifier = Modifier
                .padding(
                    start = 2.dp
                ),
            style = highRateTextStyle(
                controller,
                12.sp,
                color_999,
                17.sp,
            ),
        )

    }
}

/**
 * White card that shows controller.mathTopKnowledgeItems as a three-column table, or a placeholder
 * while loading, after a failure, or when there are no items.
 */
@Composable
private fun HighRateMathTopKnowledgeCard(
    controller: ShareUiHighRateErrAndWeakController,
    continuePractice: Boolean,
) {
    val knowledgeItems = controller.mathTopKnowledgeItems
    val verticalTableBorderColor = Color(0xFFEAEAEA)
    // Used for the bottom corners and the bottom padding: 16dp when continuePractice is true, 0dp
    // otherwise.
    val topCornerRadius = if (continuePractice) 16.dp else 0.dp

    Column(
        modifier = Modifier.clip(
            RoundedCornerShape(
                bottomStart = topCornerRadius,
                bottomEnd = topCornerRadius
            )
        )
            .fillMaxWidth()
            .background(Color.White).padding(
            start = 20.dp,
            end = 20.dp,
            top = 0.dp,
            bottom = topCornerRadius
        )
        ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Checked in order: loading first, then failure, then no items. A loading flag therefore
        // hides a failure that is also set.
        when {
            controller.isTopKnowledgePointsLoading -> {
                HighRateMathTopKnowledgePlaceholder(
                    controller = controller,
                    mode = HighRateMathTopKnowledgePlaceholderMode.Loading,
                    accentColor = verticalTableBorderColor,
                    onRetry = {},
                )
            }

            // Only the Failed placeholder draws a retry button; the Loading and Empty branches
            // pass a no-op lambda.
            controller.isTopKnowledgePointsFailed -> {
                HighRateMathTopKnowledgePlaceholder(
                    controller = controller,
                    mode = HighRateMathTopKnowledgePlaceholderMode.Failed,
                    accentColor = verticalTableBorderColor,
                    onRetry = controller::retryTopKnowledgePoints,
                )
            }

            knowledgeItems.isEmpty() -> {
                HighRateMathTopKnowledgePlaceholder(
                    controller = controller,
                    mode = HighRateMathTopKnowledgePlaceholderMode.Empty,
                    accentColor = verticalTableBorderColor,
                    onRetry = {},
                )
            }

            else -> {
                // The border comes before clip, so the clip shapes the rows inside but not the
                // square border line.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            width = 1.dp,
                            color = verticalTableBorderColor,
                        ).clip(
                            RoundedCornerShape(
                                bottomStart = topCornerRadius,
                                bottomEnd = topCornerRadius
                            )
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    HighRateMathKnowledgeTableRow(
                        controller = controller,
                        background = Color(0xFFECEDF8),
                        dividerColor = verticalTableBorderColor,
                        isHeader = true,
                        firstText = "知识点",
                        secondText = "练习次数",
                        thirdText = "正确率",
                    )
                    // A divider is placed before every data row, so one separates the header from
                    // the first row and none follows the last row.
                    knowledgeItems.forEach { item ->
                        Divider(
                            thickness = 1.dp,
                            color = verticalTableBorderColor,
                        )
                        HighRateMathKnowledgeTableRow(
                            controller = controller,
                            background = Color.White,
                            dividerColor = verticalTableBorderColor,
                            isHeader = false,
                            firstText = item.title,
                            secondText = item.practiceCount,
                            thirdText = item.correctRate,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 100dp bordered box inside the card. Loading and Empty show a gray text line; any other mode
 * shows a primary-colored reload pill that calls onRetry.
 */
@Composable
private fun HighRateMathTopKnowledgePlaceholder(
    controller: ShareUiHighRateErrAndWeakController,
    mode: HighRateMathTopKnowledgePlaceholderMode,
    accentColor: Color,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(top = 14f.dp)
            .fillMaxWidth()
            .height(100f.dp)
            .clip(RoundedCornerShape(10f.dp))
            .background(color = color_bg)
            .border(
                width = 1f.dp,
                color = accentColor,
                shape = RoundedCornerShape(10f.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        when (mode) {
            HighRateMathTopKnowledgePlaceholderMode.Loading -> {
                Text(
                    text = "加载中......",
                    style = highRateTextStyle(
                        controller = controller,
                        fontSize = 14f.sp,
                        color = color_666,
                        lineHeight = 20f.sp,
                    ),
                )
            }
            HighRateMathTopKnowledgePlaceholderMode.Empty -> {
                Text(
                    text = "当前无数据",
                    style = highRateTextStyle(
                        controller = controller,
                        fontSize = 14f.sp,
                        color = color_666,
                        lineHeight = 20f.sp,
                    ),
                )
            }
            else -> {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20f.dp))
                        .background(color = color_primary)
                        .clickableNoRipple(onRetry)
                        .padding(horizontal = 14f.dp, vertical = 6f.dp),
                ) {
                    Text(
                        text = "重新加载",
                        style = highRateTextStyle(
                            controller = controller,
                            fontSize = 14f.sp,
                            color = Color.White,
                            lineHeight = 18f.sp,
                            weight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * White row with 20dp side padding and 16dp top padding but none at the bottom, holding a small
 * tag label on a translucent red background.
 */
@Composable
private fun HighRateMathTypicalHeaderRow(
    style: HighRateMistakeStyle,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.White)
            .padding(start = 20f.dp, top = 16f.dp, end = 20f.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "典型错题",
            modifier = Modifier
                .clip(RoundedCornerShape(3f.dp))
                .background(color = Color(0x4DFF3838))
                .padding(horizontal = 5f.dp, vertical = 1f.dp),
            style = highRateTextStyle(
                style,
                fontSize = 10f.sp,
                color = color_111,
                weight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * Shows one weak point's content and a sample question inside a gray rounded box that sits on a
 * white full-width row.
 */
@Composable
private fun HighRateMathWeakItemRow(
    controller: ShareUiHighRateErrAndWeakController,
    item: HighRateMathWeakDisplayItem,
    isLast: Boolean,
) {
    // The last row rounds its bottom corners and gets extra bottom padding.
    Box(
        modifier = Modifier
            .clip(
                RoundedCornerShape(
                    bottomEnd = if (isLast) 16f.dp else 0f.dp,
                    bottomStart = if (isLast) 16f.dp else 0f.dp,
                ),
            )
            .fillMaxWidth()
            .background(color = Color.White)
            .padding(
                start = 20f.dp,
                top = 10f.dp,
                end = 20f.dp,
                bottom = if (isLast) 16f.dp else 0f.dp,
            ),
    ) {
        // The inner box's bottom radius grows from 10dp to 16dp on the last row to follow the
        // rounded outer corners.
        Column(
            modifier = Modifier
                .clip(
                    RoundedCornerShape(
                        topStart = 10f.dp,
                        topEnd = 10f.dp,
                        bottomEnd = if (isLast) 16f.dp else 10f.dp,
                        bottomStart = if (isLast) 16f.dp else 10f.dp,
                    ),
                )
                .fillMaxWidth()
                .background(color = color_bg)
                .padding(horizontal = 14f.dp, vertical = 15f.dp),
            verticalArrangement = Arrangement.spacedBy(3f.dp),
        ) {
            Text(
                text = item.content,
                style = highRateTextStyle(
                    controller = controller,
                    fontSize = 14f.sp,
                    color = color_111,
                    lineHeight = 20f.sp,
                ),
            )
            // The sample question is added after a fixed prefix, in smaller gray text below the
            // content.
            Text(
                text = "例题：${item.sampleQuestion}",
                style = highRateTextStyle(
                    controller = controller,
                    fontSize = 12f.sp,
                    color = color_666,
                    lineHeight = 17f.sp,
                ),
            )
        }
    }
}

/**
 * 44dp bar with a 32dp-wide back tap target at the start. The title is aligned to the bar's
 * center, not the space left after the button, so it stays centered across the whole width.
 */
@Composable
internal fun HighRateTitleBar(
    controller: ShareUiHighRateErrAndWeakController,
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(32.dp)
                .fillMaxHeight()
                .clickableNoRipple(onClick = onBack),
        ) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier.width(10.dp).height(20.dp).align(Alignment.CenterStart),
            )
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            style = highRateTextStyle(
                controller = controller,
                fontSize = 18.sp,
                color = color_333,
                lineHeight = 25.sp,
                weight = FontWeight.Bold,
            ),
        )
    }
}

/**
 * Full-width banner image. aspectRatio sets its height from the width, and Crop fills that box
 * without leaving empty bands.
 */
@Composable
private fun HighRateVipTabBar(
    onClick: () -> Unit,
) {
    Image(
        painter = painterResource(Res.drawable.share_ui_hrw_pro_bar),
        contentDescription = stringResource(Res.string.share_ui_high_rate_weak_diagnosis),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3.7692308f)
            .clickableNoRipple(onClick = onClick),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Small count badge at a card corner. The fixed 16 by 16dp box with 4dp and 2dp padding leaves 8
 * by 12dp for the text, which wrapContentSize centers. includeFontPadding is turned on for this
 * text only.
 */
@Composable
internal fun HighRateMistakeCountBadge(
    style: HighRateMistakeStyle,
    count: Int,
    modifier: Modifier = Modifier,
) {
    // Returning early for zero or negative counts lets callers pass any count and rely on the
    // badge hiding itself.
    if (count <= 0) return
    Text(
        text = count.toString(),
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 8.dp, bottomEnd = 0.dp, bottomStart = 4.dp))
            .background(style.mistakeCountBadgeColor)
            .size(16.dp, 16.dp)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .wrapContentSize(Alignment.Center),
        maxLines = 1,
        style = highRateTextStyle(
            style = style,
            fontSize = 10.sp,
            color = color_111,
            lineHeight = 12.sp,
        ).copy(platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = true)),
    )
}

@Composable
fun HighRateMistakeGroupHeader(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    controller: HighRateMistakeStyle,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // Weak-source groups cannot be collapsed: no click, no count and no expand toggle.
    val isWeak = group.source == ShareUiHighRateErrAndWeakDisplaySource.Weak
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isWeak) Modifier else Modifier.clickableNoRipple(onToggle)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = group.title,
            style = highRateTextStyle(
                style = controller,
                fontSize = 14.sp,
                color = Color(0xFFA69FF3),
                lineHeight = 20.sp,
                weight = FontWeight.Bold,
            ),
        )
        if (!isWeak) {
            Text(
                text = "（${group.count}）",
                modifier = Modifier.padding(start = 2.dp),
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 14.sp,
                    color = color_999,
                    lineHeight = 20.sp,
                ),
            )
        }
        // The hint shows for any source, weak or not, whenever it has non-blank text.
        if (group.hint.isNotBlank()) {
            Text(
                text = group.hint,
                modifier = Modifier.padding(start = 10.dp),
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 14.sp,
                    color = color_999,
                    lineHeight = 20.sp,
                ),
            )
        }
        if (!isWeak) {
            // The weight spacer pushes the expand or collapse label and arrow to the end of the
            // row; both follow the expanded value passed in.
            Spacer(Modifier.weight(1f))
            Text(
                text = stringResource(if (expanded) Res.string.share_ui_collapse else Res.string.share_ui_expand),
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 12.sp,
                    color = Color(0xE6979797),
                    lineHeight = 17.sp,
                ),
            )
            Image(
                painter = painterResource(if (expanded) Res.drawable.share_ui_ic_arrow_up else Res.drawable.share_ui_ic_arrow_down),
                contentDescription = null,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}

/**
 * Chooses the weak layout by type. Dictation, stroke, radical and generic types use wrapping
 * chips; pinyin and grammar use a two-per-row grid; poetry uses full-width rows; basic adds
 * descriptions; both English types reuse the word grid with converted chips.
 */
@Composable
private fun HighRateWeakGroupContent(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle
) {
    when (group.type) {
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation -> HighRateWeakFlowChipGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin -> HighRateWeakGridGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry -> HighRateWeakPoetryGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke -> HighRateWeakFlowChipGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical -> HighRateWeakFlowChipGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord -> HighRateEnglishWordGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation -> HighRateEnglishWordGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar -> HighRateWeakGridGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseBasic -> HighRateWeakChineseBasicGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.GenericWeak -> HighRateWeakFlowChipGroup(group, style)
    }
}

/**
 * One full-width, centered row for each chip, 8dp apart. Nothing is drawn when the group has no
 * chips.
 */
@Composable
private fun HighRateWeakPoetryGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle
) {
    val chips = group.items.filterIsInstance<HighRateWeakChipDisplayItem>()
    if (chips.isEmpty()) return
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        chips.forEach { item ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .fillMaxWidth()
                    .background(color_bg)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = item.content,
                    style = highRateTextStyle(style, 12.sp, Color.Unspecified, 17.sp)
                )
            }
        }
    }
}


/**
 * Builds a TextStyle through commonTextStyle. The font family is the controller's resolved family
 * unless useDefaultFontFamily asks for FontFamily.Default. A null weight is passed on as null.
 */
@Composable
internal fun highRateTextStyle(
    controller: ShareUiHighRateErrAndWeakController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight? = null,
    useDefaultFontFamily: Boolean = false
): TextStyle {
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = weight,
        fontFamily = if (useDefaultFontFamily) FontFamily.Default else controller.resolvedFontFamily
    )
}

/**
 * Same as the controller overload, but the family comes from a HighRateMistakeStyle, for
 * composables that receive only the style. Calls with a named style or controller argument, or a
 * positional one, pick the overload by that first parameter's type.
 */
@Composable
internal fun highRateTextStyle(
    style: HighRateMistakeStyle,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight? = null,
    useDefaultFontFamily: Boolean = false
): TextStyle {
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = weight,
        fontFamily = if (useDefaultFontFamily) FontFamily.Default else style.resolvedFontFamily
    )
}

/** Two-column grid of dictation cards: pinyin over each character, then the kid's handwriting. */
@Composable
private fun HighRateChineseDictationGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    val items = group.items.filterIsInstance<HighRateChineseDictationDisplayItem>()
    // An empty list returns before the column, so no padded empty area is added.
    if (items.isEmpty()) return
    Column(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // chunked(2) pairs the items. A lone last item is followed by a weighted Spacer, so it
        // keeps half the width instead of stretching. Example: 3 items give rows [a, b] and [c,
        // spacer].
        items.chunked(2).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                rowItems.forEach { HighRateChineseDictationItem(it, style, Modifier.weight(1f)) }
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun HighRateChineseDictationItem(
    item: HighRateChineseDictationDisplayItem,
    controller: HighRateMistakeStyle,
    modifier: Modifier = Modifier,
) {
    // Syllables come from displayText split on single spaces with blank pieces dropped, so extra
    // spaces do not shift positions. Example: "ni  hao" gives [ni, hao], and syllable i is shown
    // above character i.
    val pinyins = remember(item.displayText) { item.displayText.split(" ").filter { it.isNotBlank() } }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(HighRateCardGray)
            .padding(horizontal = 6.dp, vertical = 10.dp),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            // Each Char of question gets its own 38dp column in a centered, wrapping row. A
            // missing syllable or answer URL at that index becomes an empty string.
            item.question.map(Char::toString).forEachIndexed { index, char ->
                Column(
                    modifier = Modifier.width(38.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = pinyins.getOrElse(index) { "" },
                        style = highRateTextStyle(controller, 10.sp, color_111),
                        maxLines = 1,
                    )
                    ShareUiHanziGridText(
                        character = char,
                        modifier = Modifier.padding(top = 4.dp).size(33.dp),
                        family = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                        borderColor = Color(0xFFC0B5F6),
                    )
                    // The kid's handwriting image at the same index, cropped to a white 36dp
                    // square. The OCR character at that index, or null when there is none, is used
                    // as its content description.
                    ShareUiRemoteImage(
                        url = item.kidAnswers.getOrElse(index) { "" },
                        contentDescription = item.ocrChars.getOrNull(index),
                        modifier = Modifier.padding(top = 4.dp).size(36.dp).background(Color.White),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // Drawn after the grid, so the badge lies over the top-end corner of the card.
        HighRateMistakeCountBadge(controller, item.mistakeCount, Modifier.align(Alignment.TopEnd))
    }
}

/** Radicals as small tiles that wrap, for the compact layout. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HighRateChineseCompactRadicalGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    FlowRow(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only radical items are drawn, as 58dp tiles that wrap with 10dp gaps.
        group.items.filterIsInstance<HighRateChineseRadicalDisplayItem>().forEach { item ->
            HighRateChineseRadicalItem(item = item, controller = style)
        }
    }
}

/** Each grammar sub-type: its header, then one card per question. */
@Composable
private fun HighRateEnglishGrammarGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    Column(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only section items are drawn. A blank section title skips the header, but that section's
        // rows are still shown.
        group.items.filterIsInstance<HighRateEnglishGrammarSectionDisplayItem>().forEach { section ->
            if (section.sectionTitle.isNotBlank()) HighRateEnglishGrammarHeader(section.sectionTitle, style)
            // Rows use the default mode, so each card shows both the wrong-answer and right-answer
            // rows.
            section.rows.forEach { row -> HighRateEnglishGrammarItem(row, style) }
        }
    }
}

/** A status label followed by the sentence with its blanks filled by the given answers. */
@Composable
private fun HighRateEnglishGrammarAnswerRow(
    style: HighRateMistakeStyle,
    label: String,
    content: String,
    answers: List<String>,
    labelBackground: Color,
    answerColor: Color,
    topPadding: androidx.compose.ui.unit.Dp = 0.dp,
) {
    Row(
        modifier = Modifier.padding(top = topPadding).fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The 2dp top padding moves the label down so it sits near the first line of the sentence
        // next to it.
        Text(
            text = label,
            modifier = Modifier
                .padding(top = 2.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(labelBackground)
                .padding(horizontal = 5.dp, vertical = 2.dp),
            style = highRateTextStyle(style, 10.sp, color_111, 12.sp, FontWeight.Medium),
        )
        // answerColor becomes the span color for every filled blank in this row; the 8dp start
        // padding separates the sentence from the label.
        HighRateEnglishGrammarSentence(
            style = style,
            content = content,
            userAnswers = answers,
            rightTextColor = answerColor,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

/**
 * Gray chip, 32dp high, with one line of text. Its width follows the text unless the caller passes
 * a weight, as the grid layout does.
 */
@Composable
private fun HighRateWeakChip(item: HighRateWeakChipDisplayItem, style: HighRateMistakeStyle, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .height(32.dp)
            .background(color_bg)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = item.content, style = highRateTextStyle(style, 12.sp, Color.Black, 17.sp), maxLines = 1)
    }
}

/** Weak points as chips that wrap to the next line. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HighRateWeakFlowChipGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    val chips = group.items.filterIsInstance<HighRateWeakChipDisplayItem>()
    // An empty chip list returns before the FlowRow, so no padded empty row is added.
    if (chips.isEmpty()) return
    FlowRow(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        chips.forEach { HighRateWeakChip(it, style) }
    }
}

/** Weak points as full-width chips, two per row. */
@Composable
private fun HighRateWeakGridGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    val chips = group.items.filterIsInstance<HighRateWeakChipDisplayItem>()
    // An empty chip list returns before the column, so no padded empty area is added.
    if (chips.isEmpty()) return
    Column(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Same pairing as the dictation grid: a lone last chip gets a weighted Spacer, so it keeps
        // half the width.
        chips.chunked(2).forEach { rowChips ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rowChips.forEach { HighRateWeakChip(it, style, Modifier.weight(1f)) }
                if (rowChips.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Basic-knowledge weak points: each point with its description underneath. */
@Composable
private fun HighRateWeakChineseBasicGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle,
) {
    val chips = group.items.filterIsInstance<HighRateWeakChipDisplayItem>()
    // An empty chip list returns before the column, so no padded empty area is added.
    if (chips.isEmpty()) return
    Column(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        chips.forEach { item ->
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .fillMaxWidth()
                    .background(color_bg)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(text = item.content, style = highRateTextStyle(style, 12.sp, Color.Black, 17.sp))
                // The description line appears only when it has non-blank text, so points without
                // one keep a single line.
                if (item.description.isNotBlank()) {
                    Text(text = item.description, style = highRateTextStyle(style, 11.sp, color_666, 16.sp))
                }
            }
        }
    }
}
