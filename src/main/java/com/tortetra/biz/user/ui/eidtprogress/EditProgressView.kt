/*
 * Renders the screen for choosing study progress: a chapter and lesson picker for Chinese and
 * English textbooks, and a knowledge-point picker grouped by grade and semester for math. Both
 * pickers read and write a caller-owned SnapshotStateList of ids, so every tap updates the
 * selection in place and recomposes the checkboxes, counts and banner from that list. Removals go
 * through the view model's removeLessons. Additions go straight into the list, except math points,
 * which are handed to addKnowledgePoints. When the subject's AutoSelectPrevious flag is set, the
 * first addition also selects everything before it and then clears the flag. Each screen shows a
 * shared hint instead of its list while textbookId is empty.
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.model.LessonInfoBean
import com.tortetra.base.spacingSize
import com.tortetra.biz.user.R
import com.tortetra.biz.user.ui.eidtprogress.vm.EditProgressVM
import com.tortetra.biz.user.ui.eidtprogress.vm.MathKnowledgeGroupUi
import com.tortetra.biz.user.ui.eidtprogress.vm.MathKnowledgePointUi
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.accentFontFamily
import com.tortetra.ui.theme.pageBackgroundColor
import com.tortetra.ui.theme.textColorHint
import com.tortetra.ui.theme.textColorPrimary
import com.tortetra.ui.theme.textColorTitle
import com.tortetra.ui.theme.textStyle
import com.tortetra.ui.theme.themeColors

/**
 * Emits an image and a text directly into the caller's layout without a wrapping container, so
 * both callers place it inside a Box, where the two children overlap unless they are offset by
 * padding.
 */
@Composable
fun EditProgressEmptyTextbookHint() {
    Image(
        painter = painterResource(id = Res.R.mipmap.p),
        contentDescription = "doubt",
        contentScale = ContentScale.FillBounds,
        modifier = Modifier
            .padding(top = 60.dp)
            .size(97.33.dp, 146.dp)
    )
    // The top padding puts the text under the image: 60dp of image padding plus 146dp of image
    // height is 206dp, which leaves a 20dp gap before 226dp.
    Text(
        text = Res.R.string.Vg.getString2(),
        modifier = Modifier.padding(top = 226.dp),
        textAlign = TextAlign.Center,
        style = textStyle(color = textColorHint, fontSize = 14.sp, lineHeight = 20.sp)
    )
}


/**
 * Chapter and lesson picker for non-math subjects. It shows a banner naming the most recently
 * selected lesson and one EditProgressViewItem per chapter in a single scrolling column. Lesson
 * removals are forwarded to the view model, and additions go through the auto-select-previous
 * logic. hasChildren decides whether each chapter expands into a lesson list or toggles as one
 * unit.
 */
@Composable
fun EditProgressView(
    modifier: Modifier = Modifier,
    viewModel: EditProgressVM,
    dataSource: SnapshotStateList<ChapterInfoBean>,
    textbookId: MutableState<String>,//是否已选择教材
    hasChildren: Boolean = true,//章节下是否还有子节
    selectedItems: SnapshotStateList<String>,
    categoryType: CategoryType,
    latestSelectedItem: MutableState<String>//当前选择
) {
    val scrollState = rememberScrollState()

    //获取最近更新的记录
    LaunchedEffect(selectedItems.size) {
        // The effect is keyed on the list size, so latestSelectedItem is recomputed only when an
        // add or remove changes the count, and it always takes the last element. An empty list
        // gives "", which the banner treats as "nothing selected".
        latestSelectedItem.value = if (selectedItems.isNotEmpty()) selectedItems.last() else ""
    }


    Box(
        modifier = modifier.fillMaxSize()
            .background(color = pageBackgroundColor)
    ) {
        // An empty id means no textbook has been chosen, so the picker is replaced by the hint and
        // none of the selection callbacks can fire.
        if (textbookId.value.isEmpty()) {
            //没有选择教材布局样式
            EditProgressEmptyTextbookHint()
        } else {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {

                // Math uses EditMathProgressView instead, so the banner is built only for the
                // lesson-based subjects.
                if (categoryType != CategoryType.MATH) {
                    Row(
                        modifier = Modifier.padding(bottom = 10.dp)
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(color = Color(0xFFE8E8F7))
                            .padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            contentScale = ContentScale.Fit,
                            painter = painterResource(R.mipmap.z),
                            contentDescription = "",
                            modifier = Modifier.size(14.dp, 15.dp),
                        )
                        val combineId = latestSelectedItem.value
                        // A blank id and any subject other than Chinese or English both fall back
                        // to the same default string. A lookup that finds no lesson yields "",
                        // which is still passed into the Lg format.
                        val name = if (combineId.isNullOrBlankText()) {
                            Res.R.string.Mg.getString2()
                        } else {
                            when (categoryType) {
                                CategoryType.CHINESE -> findLessonName(viewModel.chineseChapters, combineId, false)
                                CategoryType.ENGLISH -> findLessonName(viewModel.englishChapters, combineId, true)
                                else -> Res.R.string.Mg.getString2()
                            }
                        }
                        Text(
                            text = Res.R.string.Lg.getString2(name),
                            modifier = Modifier.padding(start = 6.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = textStyle(color = textColorTitle, fontSize = 14.sp, lineHeight = 20.sp)
                        )
                    }
                }

                // weight(1f) gives the scrolling list whatever height is left under the banner.
                // verticalScroll composes every chapter at once rather than lazily.
                Column(
                    modifier = Modifier.padding(horizontal = spacingSize)
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(scrollState)
                ) {
                    // Each chapter gets a fresh add callback bound to the full dataSource, so the
                    // auto-select logic can look back across earlier chapters, not just the one
                    // that was tapped.
                    dataSource.forEach { chapterInfoBean ->
                        val onAddItem: (LessonInfoBean) -> Unit = {
                            removeLessonFromSelection(
                                categoryType = categoryType,
                                vm = viewModel,
                                chapterInfoBeanSnapshotList = dataSource,
                                selectLessionIds = selectedItems,
                                lesson = it,
                            )
                        }
                        EditProgressViewItem(
                            dataSource = chapterInfoBean,
                            hasChildren = hasChildren,
                            selectedItems = selectedItems,
                            onRemoveItems = { ids ->
                                applyLessonSelection(viewModel, categoryType, ids)
                            },
                            onAddItem = onAddItem
                        )
                    }
                }
            }
        }

    }

}

/**
 * Scans the chapters in order and returns the first lesson whose combineId matches, skipping
 * chapters whose value is null. English shows the lesson's unitName and Chinese its name. If no
 * lesson matches, or the chosen field is null, the result is "".
 */
private fun findLessonName(
    chapters: List<ChapterInfoBean>,
    combineId: String,
    useUnitName: Boolean
): String = chapters.firstNotNullOfOrNull { chapter ->
    chapter.value?.firstOrNull { it.combineId == combineId }
}?.let { if (useUnitName) it.unitName else it.name } ?: ""

/**
 * Passes the ids straight to the view model's removeLessons for the given subject. It does not
 * change the local list itself.
 */
private fun applyLessonSelection(
    vm: EditProgressVM,
    categoryType: CategoryType,
    lessonIds: List<String>
) {
    vm.removeLessons(categoryType, lessonIds)
}

/**
 * Runs after a lesson has been selected. If the subject's AutoSelectPrevious flag is on, it fills
 * the selection with every lesson up to and including that one. Lessons without a combineId are
 * skipped. The lesson is located by combineId, first its chapter and then its position inside that
 * chapter.
 */
private fun removeLessonFromSelection(
    categoryType: CategoryType,
    vm: EditProgressVM,
    chapterInfoBeanSnapshotList: List<ChapterInfoBean>,
    selectLessionIds: MutableList<String>,
    lesson: LessonInfoBean
) {
    val currentStatus = when (categoryType) {
        CategoryType.MATH -> vm.mathAutoSelectPrevious.value
        CategoryType.CHINESE -> vm.chineseAutoSelectPrevious.value
        CategoryType.ENGLISH -> vm.englishAutoSelectPrevious.value
        else -> false
    }
    // While the flag is off (and always for other subjects), nothing changes: a new selection adds
    // only the lesson itself.
    if (!currentStatus) return

    //找到章节索引
    val chapterPosition =
        chapterInfoBeanSnapshotList.indexOfFirst { chapter ->
            chapter.value?.any { lessonInfo -> lessonInfo.combineId == lesson.combineId } == true
        }
    // A lesson not found in any chapter, or a chapter whose value is null, ends the call without
    // touching the selection or the flag.
    if (chapterPosition < 0) return
    val chapterItem = chapterInfoBeanSnapshotList[chapterPosition].value ?: return

    //找到课程索引
    val lessonPosition = chapterItem.indexOfFirst { it.combineId == lesson.combineId }
    if (lessonPosition < 0) return

    // The caller may already have appended this lesson. Removing it and re-adding it last keeps it
    // at the end of the list, which is what latestSelectedItem reads. Example: chapters A=[a1,a2]
    // and B=[b1,b2]; tapping b2 first appends b2, then this call turns [b2] into [a1,a2,b1,b2].
    selectLessionIds.remove(lesson.combineId)
    // 依次加入之前章节的全部课程、本章中该课之前的课程以及该课本身
    for (i in 0 until chapterPosition) chapterInfoBeanSnapshotList[i].value?.forEach {
        selectLessionIds.add(it.combineId ?: return@forEach)
    }
    for (i in 0 until lessonPosition) chapterItem[i].combineId?.let { selectLessionIds.add(it) }
    lesson.combineId?.let { selectLessionIds.add(it) }


    // The flag is cleared after the fill-in, so back-filling happens at most once per flag
    // activation, and later taps select single lessons.
    when (categoryType) {
        CategoryType.CHINESE -> vm.chineseAutoSelectPrevious.value = false
        CategoryType.ENGLISH -> vm.englishAutoSelectPrevious.value = false
        CategoryType.MATH -> vm.mathAutoSelectPrevious.value = false
        else -> Unit
    }
}

/**
 * One chapter row with a select-all checkbox, plus an expandable lesson list when hasChildren is
 * true. The chapter counts as selected only when every one of its lesson ids is in selectedItems.
 * Selecting the chapter calls onAddItem for its first lesson and then appends every lesson id.
 * Deselecting it passes all of its ids to onRemoveItems.
 */
@Composable
fun EditProgressViewItem(
    dataSource: ChapterInfoBean,
    hasChildren: Boolean = true,
    selectedItems: SnapshotStateList<String>,
    onRemoveItems: (List<String>) -> Unit,
    onAddItem: (LessonInfoBean) -> Unit,
) {
    // Remembered per item, so each chapter starts expanded and keeps its own expand state across
    // recompositions.
    val checked = remember { mutableStateOf(true) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(top = 10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFF5F7FB))
                .fillMaxWidth()
                .height(34.dp)
                .clickableNoRippleNoDelay {
                    // With children, tapping the row only expands or collapses it. Without
                    // children, the whole row acts like the checkbox.
                    if (hasChildren) {
                        checked.value = !checked.value
                    } else {
                        // all() is true on an empty lesson list, so a chapter with no lessons
                        // counts as fully selected, and a tap calls onRemoveItems with an empty
                        // list.
                        dataSource.value?.let { lessions ->
                            if (lessions.all { it.combineId in selectedItems }) {
                                onRemoveItems((dataSource.value ?: emptyList()).mapNotNull { it.combineId })
                            } else {
                                lessions.forEachIndexed { index, lesson ->
                                    val combineId =
                                        lesson.combineId ?: return@forEachIndexed
                                    // onAddItem runs before any id is appended, so the auto-select
                                    // fill-in for the first lesson happens first, and the
                                    // chapter's own ids are appended after it.
                                    if (index == 0) {
                                        onAddItem(dataSource.value!![0])
                                    }
                                    selectedItems.add(combineId)
                                }
                            }
                        }
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null lesson list compares as not-true, so the checkbox shows unchecked rather than
            // failing.
            val allChecked = dataSource.value
                ?.all { it.combineId in selectedItems } == true
            Image(
                painter = painterResource(
                    if (allChecked) Res.R.mipmap.k0 else Res.R.mipmap.l0
                ),
                contentDescription = "selector",
                modifier = Modifier.padding(start = 5.dp)
                    .size(16.dp)
                    .clickableNoRippleNoDelay {
                        dataSource.value?.let { lessions ->
                            if (lessions.all { it.combineId in selectedItems }) {
                                onRemoveItems((dataSource.value ?: emptyList()).mapNotNull { it.combineId })
                            } else {
                                lessions.forEachIndexed { index, lesson ->
                                    val combineId =
                                        lesson.combineId ?: return@forEachIndexed
                                    if (index == 0) {
                                        onAddItem(dataSource.value!![0])
                                    }
                                    selectedItems.add(combineId)
                                }
                            }
                        }
                    },
            )
            Text(
                text = if (hasChildren) {
                    dataSource.key
                } else {
                    // Without children, the row is titled with the first lesson's combineName. An
                    // empty or null list gives a blank title.
                    dataSource.value?.takeIf { it.isNotEmpty() }?.get(0)?.combineName ?: ""
                },
                modifier = Modifier.padding(start = 9.dp, end = 9.dp).weight(1f),
                style = textStyle(
                    color = textColorPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                    fontType = FontType.DEFAULT
                )
            )
            // The arrow reflects this row's expand state and is drawn only when the chapter can
            // expand.
            if (hasChildren) {
                Image(
                    painter = painterResource(
                        if (checked.value) Res.R.mipmap.h else Res.R.mipmap.d
                    ),
                    contentDescription = "selector",
                    modifier = Modifier.padding(end = 14.dp).width(8.dp).height(4.dp),
                )
            }
        }

        // 展开后列出本章的每一课
        if (hasChildren && checked.value) {
            val lessons = dataSource.value
            // The height is fixed at 32dp per lesson to match each row's height. For example, 5
            // lessons give 160dp, and a null list gives 0dp.
            Column(
                modifier = Modifier.padding(start = 30.dp)
                    .fillMaxWidth()
                    .height(if (lessons != null) lessons.size * 32.dp else 0.dp)
            ) {
                dataSource.value?.forEach { lesson ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .height(32.dp)
                            .clickableNoRippleNoDelay {
                                // Lessons without a combineId ignore taps. Otherwise the tap
                                // toggles: a selected lesson is removed through the view model,
                                // and an unselected one is added.
                                val combineId = lesson.combineId
                                if (combineId != null) {
                                    if (selectedItems.contains(combineId)) {
                                        onRemoveItems(listOf(combineId))
                                    } else {
                                        // The id is appended before onAddItem runs, so the
                                        // auto-select logic can move it to the end of the list.
                                        selectedItems.add(lesson.combineId!!)
                                        onAddItem(lesson)
                                    }
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(
                                if (selectedItems.contains(lesson.combineId)) Res.R.mipmap.k0 else Res.R.mipmap.l0
                            ),
                            contentDescription = "selector",
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            text = lesson.combineName ?: "",
                            modifier = Modifier.padding(start = 8.dp).weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = textStyle(
                                color = textColorPrimary,
                                fontSize = 14.sp,
                                lineHeight = 22.sp,
                                fontType = FontType.DEFAULT
                            )
                        )
                    }
                }
            }
        }
    }
}


/**
 * One math group header showing a grade and semester label and a count of how many of its points
 * are selected, followed by the group's points when isExpanded is true. Tapping the header calls
 * onToggleExpanded. Tapping a point toggles it through toggleKnowledgePoint.
 */
@Composable
internal fun MathKnowledgeGroupItem(
    vm: EditProgressVM,
    group: MathKnowledgeGroupUi,
    isExpanded: Boolean,
    onToggleExpanded: () -> Unit,
    selectedZsdCodes: SnapshotStateList<String>
) {
    // The count is recomputed on every recomposition by testing each item's zsdCode against the
    // shared selection list.
    val selectedCount = group.items.count { it.zsdCode in selectedZsdCodes }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(top = 10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFF5F7FB))
                .fillMaxWidth()
                .height(34.dp)
                .clickableNoRippleNoDelay { onToggleExpanded() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            val labelText = gradeLabel(group.grade, group.semester)
            // The count is shown only when above zero, in full-width parentheses and in a lighter
            // span. For example, 3 selected points render as the label followed by （3）.
            val countText = if (selectedCount > 0) "（$selectedCount）" else ""
            Text(
                text = buildAnnotatedString {
                    append(labelText)
                    if (selectedCount > 0) {
                        withStyle(
                            style = SpanStyle(
                                color = Color(0xFF888888),
                                fontWeight = FontWeight.Medium
                            )
                        ) {
                            append(countText)
                        }
                    }
                },
                modifier = Modifier.padding(start = 14.dp, end = 9.dp).weight(1f),
                style = textStyle(
                    color = textColorPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                    fontType = FontType.DEFAULT
                )
            )
            Image(
                painter = painterResource(
                    if (isExpanded) Res.R.mipmap.h else Res.R.mipmap.d
                ),
                contentDescription = "arrow",
                modifier = Modifier.padding(end = 14.dp).width(8.dp).height(4.dp),
            )
        }

        // Expansion comes entirely from the caller. This item keeps no expand state of its own.
        if (isExpanded) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                group.items.forEach { item ->
                    val selected = item.zsdCode in selectedZsdCodes
                    MathKnowledgeItem(
                        item = item,
                        selected = selected ,
                        onToggle = {
                            toggleKnowledgePoint(selectedZsdCodes, item, vm)
                        }
                    )

                }
            }
        }
    }
}

/**
 * Deselecting edits the shared list directly. Selecting is handed to the view model's
 * addKnowledgePoints, so any addition happens there rather than here.
 */
private fun toggleKnowledgePoint(
    selectedZsdCodes: SnapshotStateList<String>,
    item: MathKnowledgePointUi,
    vm: EditProgressVM
) {
    if (selectedZsdCodes.contains(item.zsdCode)) {
        // removeAll drops every copy of the code, not just the first.
        selectedZsdCodes.removeAll { it == item.zsdCode }
    } else {
        vm.addKnowledgePoints(listOf(item.zsdCode))
    }
}

/**
 * A single knowledge-point row, tinted by its status, with an icon that depends on both status and
 * selection. The whole row is one tap target.
 */
@Composable
private fun MathKnowledgeItem(
    item: MathKnowledgePointUi,
    selected:Boolean,
    onToggle: () -> Unit
) {
    // The clip, background and click are applied before the inner padding, so the tint and the tap
    // area cover the padded space. The 30dp start padding indents the row under its group header.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(statusColor(item.status))
            .clickableNoRippleNoDelay(onToggle)
            .padding(start = 30.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(statusIconRes(item.status, selected)),
            contentDescription = "selector",
            modifier = Modifier.size(16.dp, 16.dp),
        )
        Text(
            text = item.zsdName,
            modifier = Modifier.padding(start = 8.dp).weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = textStyle(
                color = textColorPrimary,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                fontType = FontType.DEFAULT
            )
        )
    }
}

/**
 * A fixed three-entry color legend, then the count of selected points and a switch image that
 * calls onToggleExpanded.
 */
@Composable
private fun MathProgressHeader(
    selectedCount: Int,
    isExpanded: Boolean,
    onToggleExpanded: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = spacingSize, end = spacingSize, top = 4.dp, bottom = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MathProgressLegendItem(Color(0xFFB5D93E), "已掌握")
            Spacer(modifier = Modifier.width(20.dp))
            MathProgressLegendItem(Color(0xFFFFAB42), "错误率高")
            Spacer(modifier = Modifier.width(20.dp))
            MathProgressLegendItem(Color(0xFF85CCFF), "练习中")
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = buildAnnotatedString {
                    append("已选知识点")
                    withStyle(
                        style = SpanStyle(
                            color = Color(0xFF9D94F4),
                            fontWeight = FontWeight.Medium
                        )
                    ) {
                        append("（$selectedCount）")
                    }
                },
                style = textStyle(
                    color = textColorTitle,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp
                )
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "智能知识点拓展",
                style = textStyle(color = textColorHint, fontSize = 14.sp, lineHeight = 20.sp)
            )
            // The switch image swaps between two resources based on isExpanded, and only the image
            // itself is tappable, not the label beside it.
            Image(
                painter = painterResource(
                    if (isExpanded) Res.R.mipmap.T else Res.R.mipmap.y
                ),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.padding(start = 10.dp)
                    .size(40.dp, 20.dp)
                    .clickableNoRippleNoDelay { onToggleExpanded() },
            )
        }
    }
}

/**
 * A 10dp rounded color swatch followed by a small gray label.
 */
@Composable
private fun MathProgressLegendItem(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(10.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(color)
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 4.dp),
            style = textStyle(color = Color(0xFF8C8C8C), fontSize = 12.sp, lineHeight = 17.sp)
        )
    }
}

/**
 * A bordered card made of one titled badge and four explanatory strings. The last string has two
 * characters highlighted in the accent style.
 */
@Composable
internal fun MathProgressTip(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(Color(0xFFFFFDF4))
            .border(width = 1.dp, color = Color(0xFFF7D761), shape = RoundedCornerShape(10.dp))
            .padding(10.dp)
    ) {
        Box(
            modifier = Modifier.size(103.dp, 28.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Image(
                painter = painterResource(id = Res.R.mipmap.y0),
                contentDescription = "math",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            Text(
                modifier = Modifier.padding(start = 35.dp),
                text = Res.R.string.qe.getString2(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = textStyle(
                    color = textColorPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp
                )
            )
        }
        Text(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp),
            text = Res.R.string.Qg.getString2(),
            style = textStyle(
                color = textColorPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 24.sp
            )
        )
        Text(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp),
            text = Res.R.string.Pg.getString2(),
            style = textStyle(color = Color(0xFF6C6C6D), fontSize = 12.sp, lineHeight = 24.sp)
        )
        Text(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp),
            text = Res.R.string.Rg.getString2(),
            style = textStyle(
                color = textColorPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 24.sp
            )
        )
        // The style covers indices length-4 up to length-2, exclusive. For a 10-character string
        // that is indices 6 and 7, so the text must have at least four characters.
        val highlightText = Res.R.string.Og.getString2()
        Text(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp).fillMaxWidth(),
            text = buildAnnotatedString {
                append(highlightText)
                // 强调倒数第四、第三个字
                addStyle(
                    SpanStyle(
                        color = themeColors.accent,
                        fontWeight = FontWeight.Medium,
                        fontFamily = accentFontFamily
                    ),
                    highlightText.length - 4,
                    highlightText.length - 2
                )
            },
            style = textStyle(color = Color(0xFF6C6C6D), fontSize = 12.sp, lineHeight = 24.sp)
        )
    }
}

/**
 * Builds a grade and semester label. Grades 1 to 6 use Chinese numerals, and any other value keeps
 * its digits: grade 3, semester 2 gives "三年级下", and grade 7, semester 1 gives "7年级上".
 */
private fun gradeLabel(grade: Int, semester: Int): String {
    val gradeText = when (grade) {
        1 -> "一年级"
        2 -> "二年级"
        3 -> "三年级"
        4 -> "四年级"
        5 -> "五年级"
        6 -> "六年级"
        else -> "${grade}年级"
    }
    // Only 2 maps to "下". Every other semester value, including 0, maps to "上".
    val semesterText = if (semester == 2) "下" else "上"
    return "$gradeText$semesterText"
}

/**
 * Statuses 1, 2 and -1 each get their own background tint. Any other status gets
 * Color.Unspecified, so the row is drawn with no tint.
 */
private fun statusColor(status: Int): Color {
    return when (status) {
        1 -> Color(0xFFF4FFD0)
        2 -> Color(0xFFDBF0FF)
        -1 -> Color(0xFFFFEDD6)
        else -> Color.Unspecified
    }
}

/**
 * An unselected point always shows the plain unselected icon, whatever its status. A selected
 * point shows one icon each for statuses -1, 1 and 2, and the generic checked icon for anything
 * else.
 */
private fun statusIconRes(status: Int, selected: Boolean): Int =
    if (!selected) Res.R.mipmap.l0
    else when (status) { -1 -> R.mipmap.s; 1 -> R.mipmap.t; 2 -> R.mipmap.u; else -> Res.R.mipmap.k0 }

/**
 * Math knowledge-point picker: a header with the selected count and the smart-expand switch, a
 * lazy list of grade groups, and the tip card. All groups expand and collapse together from
 * viewModel.smartExpandEnabled. A pending group key in the view model is consumed by scrolling to
 * that group. The tip sits inside or below the list depending on whether the list can scroll.
 */
@Composable
fun EditMathProgressView(
    modifier: Modifier = Modifier,
    viewModel: EditProgressVM,
    textbookId: MutableState<String>,
    selectedItems: SnapshotStateList<String>,
    latestSelectedItem: MutableState<String>
) {
    val listState = rememberLazyListState()
    // derivedStateOf limits recomposition to changes in the combined boolean, not every scroll
    // offset. The list scrolls when it can move in either direction.
    val isListScrollable by remember {
        derivedStateOf { listState.canScrollForward || listState.canScrollBackward }
    }
    LaunchedEffect(selectedItems.size) {
        // Same rule as the lesson picker: the effect is keyed on size, and it keeps the last
        // selected id, or "" when the list is empty.
        latestSelectedItem.value = selectedItems.lastOrNull().orEmpty()
    }

    Box(
        modifier = modifier.fillMaxSize().background(color = pageBackgroundColor)
    ) {
        if (textbookId.value.isEmpty()) {
            EditProgressEmptyTextbookHint()
        } else {
            // The pending key uses the same "grade-semester" format as the list keys. If no group
            // matches, the index is -1 and the key is left in place, so the effect re-runs once a
            // matching group appears.
            val pendingScrollGroupKey = viewModel.pendingScrollGroupKey.value
            val pendingScrollGroupIndex = viewModel.mathKnowledgeGroups.indexOfFirst {
                "${it.grade}-${it.semester}" == pendingScrollGroupKey
            }
            LaunchedEffect(pendingScrollGroupKey, pendingScrollGroupIndex) {
                if (pendingScrollGroupKey != null && pendingScrollGroupIndex >= 0) {
                    listState.scrollToItem(pendingScrollGroupIndex)
                    // The key is cleared only if it still equals the one that was scrolled to.
                    // This way, a newer request set while scrollToItem was suspended is not
                    // discarded.
                    if (viewModel.pendingScrollGroupKey.value == pendingScrollGroupKey) {
                        viewModel.pendingScrollGroupKey.value = null
                    }
                }
            }
            Column(modifier = Modifier.fillMaxSize()) {
                MathProgressHeader(
                    selectedCount = selectedItems.size,
                    isExpanded = viewModel.smartExpandEnabled.value,
                    onToggleExpanded = {
                        viewModel.smartExpandEnabled.value = !viewModel.smartExpandEnabled.value
                    }
                )
                // Both branches use the same listState, so the scroll position and the
                // scrollability check carry over when the layout switches between them.
                val listModifier = Modifier.padding(horizontal = spacingSize).fillMaxWidth().weight(1f)
                // 列表可滚动时提示放在列表末尾，否则固定在列表下方
                if (isListScrollable) {
                    LazyColumn(
                        state = listState,
                        modifier = listModifier
                    ) {
                        // The keys must be unique per grade and semester pair for LazyColumn. Each
                        // group's expansion follows smartExpandEnabled, and the header tap
                        // callback does nothing.
                        items(
                            items = viewModel.mathKnowledgeGroups,
                            key = { "${it.grade}-${it.semester}" }
                        ) { group ->
                            MathKnowledgeGroupItem(
                                vm = viewModel,
                                group = group,
                                isExpanded = viewModel.smartExpandEnabled.value,
                                onToggleExpanded = { },
                                selectedZsdCodes = selectedItems
                            )
                        }
                        // When the list scrolls, the tip is appended as the last lazy item, so it
                        // is only reached at the end of the list.
                        item { MathProgressTip(modifier = Modifier.padding(bottom = 20.dp)) }
                    }
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = listModifier
                    ) {
                        items(
                            items = viewModel.mathKnowledgeGroups,
                            key = { "${it.grade}-${it.semester}" }
                        ) { group ->
                            MathKnowledgeGroupItem(
                                vm = viewModel,
                                group = group,
                                isExpanded = viewModel.smartExpandEnabled.value,
                                onToggleExpanded = { },
                                selectedZsdCodes = selectedItems
                            )
                        }
                    }
                    // When the list fits on screen, the tip is laid out under the list, inset by
                    // the same horizontal spacing as the list.
                    MathProgressTip(
                        modifier = Modifier
                            .padding(
                                start = spacingSize,
                                end = spacingSize,
                                bottom = 20.dp
                            )
                    )
                }
            }

        }
    }
}
