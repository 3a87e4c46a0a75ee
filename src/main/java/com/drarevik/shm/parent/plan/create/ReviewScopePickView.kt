/*
 * Builds the review-scope picker: a scrollable column with an optional Chinese dictation mode
 * card, an optional English daily-scope chooser, and then one selectable group per
 * ChapterInfoBean. Selection is shared by reference: every group reads and writes the same
 * SnapshotStateList of combineId strings, so the caller sees the result without callbacks. The
 * mode values travel the same way, through the MutableIntState and MutableState<Int> passed down.
 * Because these are snapshot states, any change to them recomposes the checkboxes and the English
 * special-item section.
 */
package com.drarevik.shm.parent.plan.create

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.shm.parent.plan.view.EngDailyScopeView
import com.drarevik.shm.parent.plan.view.EngScopeSpecialItemView
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.model.LessonInfoBean
import com.tortetra.base.views.chineseword.ChineseDictationSettingCard
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.customTextStyle

/**
 * 中文词语设置区块
 */
@Composable
fun ChineseWordSettingView(
    selectedWordsType: MutableIntState
) {
    // The chosen mode is written straight into the caller's MutableIntState, so the parent reads
    // it from there. The custom-words action opens the daily words manage page with showGradeEdit
    // set to false.
    ChineseDictationSettingCard(
        selectedMode = selectedWordsType.intValue,
        onModeSelected = { newType -> selectedWordsType.intValue = newType },
        onCustomWordsClick = { ZNavigator.navigateWithArguments("parent_plan_daily_words_manage_page", mapOf("showGradeEdit" to false)) },
        modifier = Modifier.padding(start = 0.dp, top = 15.dp, end = 0.dp, bottom = 5.dp),
        backgroundColor = Color(0xfff5f7fb)
    )
}

/**
 * Renders one group as a header row, plus item rows in chapter mode. When isChapter is true,
 * tapping the header toggles expansion, and each child row toggles its own combineId. When
 * isChapter is false, no child rows are drawn, and tapping the header selects or clears the whole
 * group.
 */
@Composable
fun EditProgressViewItem(
    dataSource: ChapterInfoBean,
    isChapter: Boolean = true,
    selectedItems: SnapshotStateList<String>
) {
    // Each group's expansion flag is remembered by its position in the composition and starts
    // expanded.
    val isExpanded = remember { mutableStateOf(true) }

    Column(
        modifier =
            Modifier
                .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xfff5f7fb))
                    .fillMaxWidth()
                    .height(34.dp)
                    .clickableNoRippleNoDelay {
                        if (isChapter) {
                            isExpanded.value = !isExpanded.value
                        } else {
                            // The list counts as fully selected only when every item's combineId
                            // is already in selectedItems. For example, ids a and b with selection
                            // [a] gives false, so the else branch adds only b. A null value list
                            // gives false, and an empty list gives true, so the removal loop does
                            // nothing.
                            val allSelected = dataSource.value?.all { item ->
                                selectedItems.any { selected ->
                                    selected == item.combineId
                                }
                            } ?: false
                            // remove drops one occurrence per id. The add branches below check
                            // before adding, which keeps each id in the list at most once.
                            if (allSelected) {
                                dataSource.value?.forEach { item ->
                                    selectedItems.remove(item.combineId)
                                }
                            } else {
                                // Items with a null combineId are skipped. Ids that are already
                                // selected are not added again.
                                dataSource.value?.forEach { item ->
                                    item.combineId?.let { if (it !in selectedItems) selectedItems.add(it) }
                                }
                            }
                        }
                    },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This is computed during composition, so reading selectedItems here makes the
            // checkbox recompose whenever the shared selection changes. The checkbox click below
            // uses this captured value, while the header click above recomputes it at click time.
            val allSelected = dataSource.value?.all { item ->
                selectedItems.any { selected ->
                    selected == item.combineId
                }
            } ?: false
            // The checkbox has its own click handler, so in chapter mode the whole chapter can be
            // selected without toggling expansion through the row click. It shows k0 when
            // allSelected is true and l0 otherwise.
            Image(
                painter = painterResource(if (allSelected) R.mipmap.k0 else R.mipmap.l0),
                contentDescription = "selector",
                modifier =
                    Modifier
                        .padding(start = 5.dp)
                        .size(16.dp)
                        .clickableNoRippleNoDelay {
                            // removeAll clears every copy of each group id, not just the first.
                            if (allSelected) {
                                dataSource.value?.forEach { item ->
                                    selectedItems.removeAll { selected ->
                                        selected == item.combineId
                                    }
                                }
                            } else {
                                dataSource.value?.forEach { item ->
                                    item.combineId?.let { if (it !in selectedItems) selectedItems.add(it) }
                                }
                            }
                        },
            )

            // 头部标题：章节显示 key，否则显示第一项的 combineName
            Text(
                text = if (isChapter) {
                    dataSource.key
                } else {
                    dataSource.value?.takeIf { it.isNotEmpty() }?.get(0)?.combineName ?: ""
                },
                modifier = Modifier.padding(start = 9.dp, end = 9.dp).weight(1f),
                style =
                    customTextStyle(
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                        fontType = FontType.DEFAULT,
                    ),
            )

            // The expansion indicator appears only in chapter mode. It shows h while expanded and
            // d while collapsed.
            if (isChapter) {
                Image(
                    painter = painterResource(if (isExpanded.value) R.mipmap.h else R.mipmap.d),
                    contentDescription = "selector",
                    modifier = Modifier.padding(end = 14.dp).width(8.dp)
                        .height(4.dp),
                )
            }
        }
        // Child rows exist only for chapters that are currently expanded. Non-chapter groups are
        // controlled through the header alone.
        if (isChapter && isExpanded.value) {
            // 动态计算 Column 高度
            val itemHeight = 32 // 每个项目的高度
            // The height is the item count times itemHeight, so 5 items give 160.dp and a null
            // list gives 0.dp. itemHeight must stay equal to the 32.dp row height below, or rows
            // get clipped or leave a gap.
            Column(
                modifier =
                    Modifier
                        .padding(start = 30.dp)
                        .fillMaxWidth()
                        .height((dataSource.value?.size?.times(itemHeight)?.dp) ?: 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                dataSource.value?.forEach { item ->
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(32.dp)
                                .clickableNoRippleNoDelay {
                                    // Rows whose combineId is null ignore taps and can never
                                    // appear selected.
                                    if (item.combineId != null) {
                                        if (selectedItems.any { selected ->
                                                selected == item.combineId
                                            }) {
                                            selectedItems.removeAll { selected ->
                                                selected == item.combineId
                                            }
                                        } else {
                                            // The enclosing null check is what permits the
                                            // non-null assertion here. The id is added only when
                                            // it is absent, so it is not duplicated.
                                            selectedItems.add(item.combineId!!)
                                        }
                                    }
                                },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // 显示单选框
                        Image(
                            painter = painterResource(
                                if (selectedItems.any { selected ->
                                        selected == item.combineId
                                    }) R.mipmap.k0 else R.mipmap.l0
                            ),
                            contentDescription = "selector",
                            modifier = Modifier.size(16.dp),
                        )

                        // 显示 item.combineName
                        Text(
                            text = item.combineName ?: "",
                            modifier = Modifier.padding(start = 8.dp).weight(1f),
                            style =
                                customTextStyle(
                                    color = TextPrimary,
                                    fontSize = 14.sp,
                                    lineHeight = 22.sp,
                                    fontType = FontType.DEFAULT,
                                ),
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the optional setting sections above the group list, and every group shares the same
 * selectedItems. When the caller omits selectedWordsType, engScopeMode or specialItemIds, they are
 * remembered locally with defaults 2, 1 and an empty list, and the caller cannot read them
 * afterwards.
 */
@Composable
fun ReviewScopePickView(
    dataSource: SnapshotStateList<ChapterInfoBean>,
    isChapter: Boolean = true,
    selectedItems: SnapshotStateList<String>,
    modifier: Modifier? = null,
    showChineseWordSetting: Boolean = false,
    selectedWordsType: MutableIntState = remember { mutableIntStateOf(2) },
    showEngDailyScope: Boolean = false,
    engScopeMode: MutableState<Int> = remember { mutableIntStateOf(1) },
    specialItemIds: SnapshotStateList<Int> = remember { mutableStateListOf() },
) {
    // The scroll state is remembered on every composition, but it is only attached when no
    // modifier is passed.
    val scrollPanelState = rememberScrollState()
    // A caller-supplied modifier replaces the default entirely, including fillMaxSize and
    // verticalScroll, so the caller must add scrolling itself if it needs it.
    Column(
        modifier = modifier ?:
            Modifier
                .fillMaxSize()
                .verticalScroll(scrollPanelState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 中文词语设置
        if (showChineseWordSetting) {
            // Passes the state object itself, not its value, so the card can write the selected
            // mode back.
            ChineseWordSettingView(selectedWordsType)
        }
        // 英语日常学习范围
        if (showEngDailyScope) {
            // Receives engScopeMode as mutable state, and the check just below reads it on every
            // recomposition.
            EngDailyScopeView(
                modifier = Modifier.padding(top = 15.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .fillMaxWidth()
                    .background(Color(0xfff5f7fb)),
                selectedScopeId = engScopeMode
            )
            // The special-item picker is shown only while the scope mode is 0. specialItemIds is
            // not cleared when the mode changes, so earlier picks remain in the list.
            if(engScopeMode.value == 0){
                EngScopeSpecialItemView(
                    modifier = Modifier.padding(top = 15.dp, bottom = 5.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .fillMaxWidth()
                        .background(Color(0xfff5f7fb)),
                    selectedItems = specialItemIds
                )
            }
        }
        // 数据源列表
        dataSource.forEach { item ->
            EditProgressViewItem(item, isChapter, selectedItems)
        }
    }
}
