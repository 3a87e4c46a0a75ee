package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.R.drawable
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_999
import com.tortetra.zalretia.base.ui.color_FFF
import com.tortetra.zalretia.base.views.CommonButton

/**
 * Draws one error group as a white card: a header row with title, count and optional hint, then a
 * body chosen by group.type. Only the bottom corners round when rounded is true; the top corners
 * are always square.
 */
@Composable
private fun ErrNoteBookGroupCard(
    group: ShareUiErrNotebookDisplayGroup,
    rounded: Boolean,
    controller: ShareUiErrNotebookController,
    onItemClick: (ChineseSimpleDisplayItem) -> Unit
) {
    // Clip comes before background so the white fill follows the rounded shape. Padding comes
    // after background so the padded area is white too.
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
            .background(Color(0xFFFFFFFF))
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = group.title,
                style = controller.errNotebookTextStyle(
                    fontSize = 14.sp,
                    color = Color(0xFFA69FF3),
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            )
            // The count is wrapped in full-width parentheses directly after the title, with no
            // gap.
            Text(
                text = "（${group.count}）",
                style = controller.errNotebookTextStyle(
                    fontSize = 14.sp,
                    color = color_999,
                    lineHeight = 20.sp,
                )
            )
            // The hint, with its 10dp start gap, is added only for non-blank text. A blank hint
            // leaves no empty space after the count.
            if (group.hint.isNotBlank()) {
                Text(
                    text = group.hint,
                    style = controller.errNotebookTextStyle(
                        fontSize = 14.sp,
                        color = color_999,
                        lineHeight = 20.sp,
                    ),
                    modifier = Modifier.padding(start = 10.dp)
                )
            }
        }
        // EnglishDictation is drawn by the same composable as EnglishWord, so both read
        // group.englishWordGroups. Only ChinesePoetry receives onItemClick; the other bodies
        // ignore clicks or pass an empty lambda.
        when (group.type) {
            ShareUiErrNotebookDisplayGroupType.ChinesePinyin -> {
                ChinesePinyinGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.ChineseRadical -> {
                ChineseRadicalGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.ChineseStroke -> {
                ChineseStrokeGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.ChineseDictation -> {
                ChineseDictationGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.ChinesePoetry -> {
                ChinesePoetryGroup(
                    group = group,
                    controller = controller,
                    onItemClick = onItemClick,
                )
            }
            ShareUiErrNotebookDisplayGroupType.EnglishWord -> {
                EnglishWordGroup(group = group, controller = controller)

            }
            ShareUiErrNotebookDisplayGroupType.EnglishDictation -> {
                EnglishWordGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.EnglishGrammar -> {
                EnglishGrammarGroup(group = group, controller = controller)
            }
            ShareUiErrNotebookDisplayGroupType.Math -> {
                MathGroup(group = group, controller = controller)
            }
        }
    }
}

@Composable
private fun ChinesePinyinGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    // Four cells per row. The last row may be shorter, e.g. 10 items give rows of 4, 4 and 2. An
    // empty list gives no rows and an empty body card.
    val rows = group.chinesePinyinItems.chunked(4)
    ErrNoteBookBodyCard {
        // Only the last row gets bottom padding, so the card ends with 13dp below the final row
        // and nothing extra between rows.
        rows.forEachIndexed { rowIndex, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 13.dp,
                        end = 16.dp,
                        bottom = if (rowIndex == rows.lastIndex) 13.dp else 0.dp,
                    ),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                row.forEach { item ->
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = item.title,
                            style = controller.errNotebookTextStyle(
                                fontSize = 24.sp,
                                color = Color(0xFF333333),
                                lineHeight = 30.sp,
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        ErrNoteBookCountBadge(
                            text = "${item.count}",
                            width = 36.dp,
                            fontSize = 14.sp,
                            controller = controller,
                        )
                    }
                }
                // Pads a short last row with weighted spacers so every cell keeps a quarter of the
                // width. A row of 2 gets 2 spacers instead of stretching its two cells to half
                // width each.
                repeat(4 - row.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
            // Dividers go between rows only, never after the last one.
            if (rowIndex != rows.lastIndex) {
                ErrNoteBookDashedDivider(modifier = Modifier.padding(horizontal = 10.dp))
            }
        }
    }
}

/**
 * One row per radical item with a count badge and dashed dividers between rows.
 */
@Composable
private fun ChineseRadicalGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    ErrNoteBookBodyCard {
        group.chineseRadicalItems.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = item.title,
                    style = controller.errNotebookTextStyle(
                        fontSize = 20.sp,
                        color = Color(0xFF333333),
                        lineHeight = 28.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                ErrNoteBookCountBadge(
                    text = "${item.count}",
                    width = 36.dp,
                    fontSize = 14.sp,
                    controller = controller,
                )
            }
            // Dividers go between items only, not after the last one.
            if (index != group.chineseRadicalItems.lastIndex) {
                ErrNoteBookDashedDivider(modifier = Modifier.padding(horizontal = 1.dp))
            }
        }
    }
}

/**
 * Same layout as the radical group, fed from chineseStrokeItems.
 */
@Composable
private fun ChineseStrokeGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    ErrNoteBookBodyCard {
        group.chineseStrokeItems.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = item.title,
                    style = controller.errNotebookTextStyle(
                        fontSize = 20.sp,
                        color = Color(0xFF333333),
                        lineHeight = 28.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                ErrNoteBookCountBadge(
                    text = "${item.count}",
                    width = 36.dp,
                    fontSize = 14.sp,
                    controller = controller,
                )
            }
            // Dividers go between items only, not after the last one.
            if (index != group.chineseStrokeItems.lastIndex) {
                ErrNoteBookDashedDivider(modifier = Modifier.padding(horizontal = 1.dp))
            }
        }
    }
}

/**
 * One titled task-list card per dictation child group, all inside one scroll container.
 */
@Composable
private fun ChineseDictationGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    val groups = group.chineseDictationGroups
    ErrNoteBookScrollContainer {
        groups.forEach { child ->
            ErrNoteBookSectionTitle(
                title = child.title,
                controller = controller,
            )
            ErrNoteBookTaskListCard(
                items = child.items,
                source = child.source,
                showMenu = true,
                emptyTitle = child.title,
                headerTitle = child.title,
                onItemClick = {},
                bookChipTitle = when (child.source) {
                    // Chip title fallback. For task sources it tries bookShortTitle, then bookKey,
                    // then the fixed label. For other sources it tries bookBaseKey, then bookKey,
                    // then the section title. ifBlank also treats whitespace-only strings as
                    // missing.
                    ShareUiErrSource.task -> child.bookShortTitle
                        .ifBlank { child.bookKey.ifBlank { "普标" } }
                    else -> child.bookBaseKey
                        .ifBlank { child.bookKey.ifBlank { child.title } }
                },
                controller = controller,
            )
        }
    }
}

/**
 * A single task-list card for the whole group, with no book chip. Item taps are forwarded to
 * onItemClick.
 */
@Composable
private fun ChinesePoetryGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
    onItemClick: (ChineseSimpleDisplayItem) -> Unit,
) {
    ErrNoteBookScrollContainer {
    ErrNoteBookTaskListCard(
        items = group.chineseSimpleItems,
        source = group.source,
        showMenu = group.source != ShareUiErrSource.task,
        emptyTitle = group.title,
        headerTitle = group.title,
            onItemClick = onItemClick,
            showBookChip = false,
            controller = controller,
        )
    }
}

@Composable
private fun ChineseSimpleItemCard(
    item: ChineseSimpleDisplayItem,
    source: ShareUiErrSource,
    showMenu: Boolean,
    emptyTitle: String,
    controller: ShareUiErrNotebookController,
) {
    // Despite its name, this flag opens and closes the dropdown menu, not the dialog. It is
    // remembered per card, so each item's menu opens independently.
    val openDeleteDialog = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = if (source == ShareUiErrSource.task) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) lets the title take the leftover width, keeping the badge and menu at the
        // row's end. A long title is cut to one line with an ellipsis. A blank title shows
        // emptyTitle instead.
        Text(
            text = item.title.ifBlank { emptyTitle },
            style = controller.errNotebookTextStyle(
                fontSize = 22.sp,
                color = Color(0xFF333333),
                lineHeight = 30.sp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )

        ErrNoteBookCountBadge(
            text = "${item.count}",
            width = 36.dp,
            fontSize = 14.sp,
            controller = controller,
        )

        // The menu icon appears only when showMenu is set, the item has didLoad, and its state is
        // not "loadFromLocal". Otherwise only the title and count badge are shown.
        if (showMenu&& item.didLoad&&item.state!="loadFromLocal") {
            Box {
                Spacer(modifier = Modifier.width(13.dp))
                Image(
                    painter = painterResource(drawable.ic_hand_photo_dott),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .size(24.dp)
                        .clickable {
                            openDeleteDialog.value = true
                        }
                )
                // Placed inside the same Box as the icon, so the menu anchors to the icon's
                // position.
                DropdownMenu(
                    expanded = openDeleteDialog.value,
                    onDismissRequest = {
                        openDeleteDialog.value = false
                    },
                ) {
                    // Picking the item closes the menu first. The deletion is handed to
                    // deleteDialog as its operation rather than run here, and it removes only this
                    // item's id under the card's source.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = "删除",
                                style = controller.errNotebookTextStyle(
                                    fontSize = 16.sp,
                                    color = color_333,
                                    lineHeight = 20.sp,
                                    fontWeight = FontWeight.W400,
                                )
                            )
                        },
                        onClick = {
                            openDeleteDialog.value = false
                            deleteDialog(
                                title = "仅删除“${item.title.ifBlank { emptyTitle }}”，不影响其他题型",
                                operation = {
                                    controller.deleteSimpleErrs(
                                        source = source,
                                        ids = listOf(item.id),
                                    )
                                }
                            )
                        })

                }
            }
        }
    }
}

/**
 * One section title and task-list card per child group. Item taps do nothing here.
 */
@Composable
private fun EnglishWordGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,

    ) {
    group.englishWordGroups.forEach { child ->
        ErrNoteBookSectionTitle(
            title = child.title,
            controller = controller,
        )
        ErrNoteBookTaskListCard(
            items = child.items,
            source = child.source,
            showMenu = true,
            emptyTitle = child.title,
            headerTitle = child.title,
            onItemClick = {},
            bookChipTitle = when (child.source) {
                // Same fallback order as the dictation group: task sources fall back to the fixed
                // label, others to the section title.
                ShareUiErrSource.task -> child.bookShortTitle
                    .ifBlank { child.bookKey.ifBlank { "普标" } }

                else -> child.bookBaseKey
                    .ifBlank { child.bookKey.ifBlank { child.title } }
            },
            controller = controller,
        )
    }
}

/**
 * Grammar items are plain rows in a body card, not task-list cards.
 */
@Composable
private fun EnglishGrammarGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    group.englishGrammarGroups.forEach { child ->
        ErrNoteBookSectionTitle(
            title = child.title,
            controller = controller,
        )
        ErrNoteBookBodyCard {
            child.items.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // A blank item title falls back to the section title.
                    Text(
                        text = item.title.ifBlank { child.title },
                        style = controller.errNotebookTextStyle(
                            fontSize = 20.sp,
                            color = Color(0xFF333333),
                            lineHeight = 28.sp,
                            fontWeight = FontWeight.W400,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    ErrNoteBookCountBadge(
                        text = "${item.count}",
                        width = 36.dp,
                        fontSize = 14.sp,
                        controller = controller,
                    )
                }
                // Dividers go between items only, not after the last one.
                if (index != child.items.lastIndex) {
                    ErrNoteBookDashedDivider(modifier = Modifier.padding(horizontal = 1.dp))
                }
            }
        }
    }
}

/**
 * Each child is shown as a titled task-list card, using only the parameters passed here.
 */
@Composable
private fun MathGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    group.mathItems.forEach { child ->
        ErrNoteBookSectionTitle(
            title = child.title,
            controller = controller,
        )
        ErrNoteBookTaskListCard(
            items = child.items,
            source = child.source,
            showMenu = true,
            emptyTitle = child.title,
            headerTitle = child.title,
            controller = controller,
        )
    }
}

/**
 * Inline error view: image, message and a retry button. The caller's modifier applies only to the
 * outer Box, which centers the column.
 */
@Composable
private fun ErrNoteBookErrorState(
    controller: ShareUiErrNotebookController,
    message: String,
    modifier: Modifier = Modifier,
    onRetry:()->Unit

) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(painter = painterResource(drawable.ic_err_notebook_net_error), contentDescription = null,
                modifier= Modifier.width(256.dp)
            )
            Text(
                text = message,
                style = controller.errNotebookTextStyle(
                    fontSize = 14.sp,
                    color = color_666,
                    lineHeight = 20.sp,
                ),
                modifier=Modifier.padding(horizontal = 68.dp,)
            )
            Spacer(Modifier.height(30.dp))
            // Tapping the button only invokes onRetry; reloading is left to the caller.
            CommonButton(
                modifier=Modifier.width(188.dp),
                height = 47.dp,
                textSize = 16.dp,
                text = "继续加载",
                textStyle=controller.errNotebookTextStyle(
                fontSize = 16.sp,
                color = color_FFF,
                lineHeight = 20.sp,
                fontWeight = FontWeight.W600,
            ),
                cornerRadius = 12.dp) {
                onRetry.invoke()
            }
        }
    }
}

/**
 * Full-screen failure page with a back bar and a reload button over a light grey background.
 */
@Composable
private fun ErrNoteBookLoadFailed(
    controller: ShareUiErrNotebookController,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onReload: () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF6F7FB)),
        contentAlignment = Alignment.TopCenter,
    ) {
        // systemBarsPadding sits inside the full-size background Box. The grey fills behind the
        // system bars while the content stays clear of them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title bar is kept with an empty title so the back action stays available.
            ErrNoteBookTitleBar(
                title = "",
                onBack = onBack,
                controller = controller,
                modifier = Modifier,
            )
            // This spacer and the one at the end have equal weight. Together they center the
            // message and button vertically in the space below the title bar.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "加载失败",
                style = controller.errNotebookTextStyle(
                    fontSize = 18.sp,
                    color = color_333,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                text = "请检查网络后重试",
                modifier = Modifier.padding(top = 8.dp),
                style = controller.errNotebookTextStyle(
                    fontSize = 14.sp,
                    color = color_666,
                ),
            )
            CommonButton(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .width(188.dp),
                height = 47.dp,
                cornerRadius = 12.dp,
                text = "重新加载",
                textSize = 4.dp,
                textStyle = controller.errNotebookTextStyle(
                    fontSize = 16.sp,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                ),
                onClick = { onReload() },
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
