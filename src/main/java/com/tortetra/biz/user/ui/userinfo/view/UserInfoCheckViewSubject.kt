/*
 * Lets the user set up one subject, chosen by the category number: a correct-rate option from a
 * dropdown, a textbook from cover grids split by semester, and then one lesson group from that
 * textbook. Every choice is written straight into MutableState fields on UserInfoCheckViewModel,
 * so this composable keeps only the dropdown's open flag and its scroll position. BookCoverItem
 * draws one cover card. On a tap it stores the textbook id in the shared state, then calls back,
 * and the panel's callback asks the view model to load that book's lessons through
 * selectBookLessons. The lesson list appears only once a textbook id is stored and that subject's
 * lesson list is non-empty.
 */
package com.tortetra.biz.user.ui.userinfo.view

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import com.tortetra.base.model.BookInfoBean
import com.tortetra.base.model.CategoryType
import com.tortetra.base.smallIconSize
import com.tortetra.base.views.common.CustomDropdownMenu
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.appClickable
import com.tortetra.ui.theme.ThemeManager
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.primaryTextColor
import com.tortetra.ui.theme.secondaryTextColor

/**
 * Draws one 99dp-wide textbook card whose highlight comes from the shared selectedBook state
 * rather than local state, so every card bound to the same state updates together when one is
 * tapped.
 */
@Composable
fun BookCoverItem(
    book: BookInfoBean,
    selectedBook: MutableState<String>,
    onBookSelected: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(bottom = 20.dp)
            .width(99.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A card counts as selected only on an exact match between the stored id and this book's
        // textbookId, so an empty stored id leaves every card unselected unless a book's id is
        // also empty.
        val isSelected = selectedBook.value == book.textbookId

        // The 8dp clip comes before border and background so both follow the rounded corners. The
        // border colour repeats the same comparison as isSelected, which keeps outline and fill in
        // step.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .width(99.dp)
                .height(131.dp)
                .border(
                    2.dp,
                    if (selectedBook.value == book.textbookId) Color(0xFFA7A3F1) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .background(Color(if (isSelected) 0xFFF0EFFF else 0xFFF5F7F9))
                .appClickable {
                    // The state is written before the callback runs, so the highlight moves at
                    // once, even if the callback is slow or does nothing with the id.
                    selectedBook.value = book.textbookId
                    onBookSelected(book.textbookId)
                },
            contentAlignment = Alignment.Center
        ) {
            // Coil shows the same mipmap while loading and on failure, so a missing or bad
            // coverImageUrl still leaves a 79x111dp image in the card.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(book.coverImageUrl)
                    .placeholder(R.mipmap.F0)
                    .error(R.mipmap.F0)
                    .crossfade(true)
                    .build(),
                contentDescription = "",
                modifier = Modifier.width(79.dp).height(111.dp)
            )
        }
        // The name may wrap to two lines, and longer text is cut without an ellipsis because no
        // overflow is set here.
        Text(
            book.name,
            modifier = Modifier.padding(top = 6.dp),
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = customTextStyle(
                color = primaryTextColor,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )
        // The revision line appears only when the text is non-null and not all whitespace. For
        // example, "  " passes isNullOrEmpty but fails the trim check, so nothing is drawn.
        if (!book.revision.isNullOrEmpty() && book.revision!!.trim().isNotEmpty()) {
            Text(
                book.revision!!,
                style = customTextStyle(
                    color = secondaryTextColor(),
                    fontSize = 12.sp,
                    lineHeight = 12.sp
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Builds the whole subject panel. Category 1 and 2 pick the first two subjects' state, and any
 * other value falls through to the english fields in most branches, but not in shouldShowCheckbox.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UserinfoCheckViewSubject(
    modifier: Modifier = Modifier,
    viewModel: UserInfoCheckViewModel,
    category: Int,
) {
    // The scroll state is remembered so the offset survives recomposition. verticalScroll below
    // needs it because the book grids and lesson list can exceed the screen.
    val scrollState = rememberScrollState()
    // Only the dropdown's open flag lives here. It is not saved, so it resets to closed if the
    // composable leaves and re-enters composition.
    val expanded = remember { mutableStateOf(false) }
    // The list is read from the view model on every recomposition, not remembered, so it reflects
    // whatever getBooksForSubject returns at that moment.
    val books = viewModel.getBooksForSubject(category)

    Column(
        modifier
            .padding(horizontal = smallIconSize)
            .verticalScroll(scrollState)
    ) {
        // The heading text is chosen by category: 1, 2, or any other value. The subtitle below
        // uses the same three-way split.
        Text(
            text =
                when (category) {
                    1 -> R.string.ff.getString2()
                    2 -> R.string.pf.getString2()
                    else -> R.string.kf.getString2()
                },
            modifier = Modifier.padding(top = 18.dp),
            style = customTextStyle(
                color = primaryTextColor,
                fontSize = 28.sp,
                lineHeight = 40.sp
            )
        )
        Text(
            text =
                when (category) {
                    1 -> R.string.gf.getString2()
                    2 -> R.string.qf.getString2()
                    else -> R.string.lf.getString2()
                },
            modifier = Modifier.padding(top = 30.dp),
            style = customTextStyle(
                color = primaryTextColor,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.Bold
            )
        )
        // The Box wraps both the clickable row and the CustomDropdownMenu, so the menu is placed
        // relative to this row, shifted by the 6dp offset.
        Box(
            modifier = Modifier
                .padding(top = 20.dp)
                .wrapContentSize(Alignment.Center)
        ) {
            // Tapping anywhere on the rounded row flips the expanded flag, so a second tap closes
            // the menu as well as opening it.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFFF5F7F9))
                    .padding(horizontal = 20.dp, vertical = 15.dp)
                    .appClickable { expanded.value = !expanded.value },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text =
                        when (category) {
                            // The label shows the option whose key equals the stored rate. A
                            // negative rate means nothing has been chosen and gives an empty
                            // label. For example, with rate -1, or with rate 2 and no option keyed
                            // 2, or with checkOptions null, the text is "".
                            1 -> if (viewModel.chineseCorrectRate.intValue < 0) "" else
                                viewModel.checkOptions?.correctRate
                                    ?.firstOrNull { it.key == viewModel.chineseCorrectRate.intValue }
                                    ?.value ?: ""

                            2 -> if (viewModel.mathCorrectRate.intValue < 0) "" else
                                viewModel.checkOptions?.correctRate
                                    ?.firstOrNull { it.key == viewModel.mathCorrectRate.intValue }
                                    ?.value ?: ""

                            else -> if (viewModel.englishCorrectRate.intValue < 0) "" else
                                viewModel.checkOptions?.correctRate
                                    ?.firstOrNull { it.key == viewModel.englishCorrectRate.intValue }
                                    ?.value ?: ""
                        },
                    modifier = Modifier.weight(1f),
                    style = customTextStyle(
                        color = primaryTextColor,
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                    )
                )
                // The arrow image swaps with the expanded flag, so it follows both row taps and
                // dismissals through onDismissRequest.
                Image(
                    painter = painterResource(if (expanded.value) R.mipmap.h else R.mipmap.d),
                    contentDescription = "",
                    modifier = Modifier.width(12.dp).height(6.dp)
                )
            }
            // 下拉菜单
            CustomDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .fillMaxWidth()
                    .shadow(
                        8.dp,
                        RoundedCornerShape(16.dp),
                        ambientColor = Color(0x30AEAEAE),
                        spotColor = Color(0x60AEAEAE)
                    ),
                offset = DpOffset(6.dp, 6.dp)
            ) {
                // One menu item is built per correctRate entry. If checkOptions or its list is
                // null, the menu opens empty.
                viewModel.checkOptions?.correctRate?.forEach { bean ->
                    DropdownMenuItem(
                        text = {
                            Box(
                                modifier = Modifier
                                    .background(
                                        if (when (category) {
                                                // The item whose key equals the subject's stored
                                                // rate gets the tinted background, using the same
                                                // category split as the label above.
                                                1 -> bean.key == viewModel.chineseCorrectRate.intValue
                                                2 -> bean.key == viewModel.mathCorrectRate.intValue
                                                else -> bean.key == viewModel.englishCorrectRate.intValue
                                            }
                                        ) {
                                            Color(0x33B2AEF2)
                                        } else {
                                            Color.White
                                        }
                                    )
                                    .fillMaxWidth()
                                    .height(54.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                Text(
                                    text = bean.value,
                                    modifier = Modifier.padding(start = 20.dp),
                                    style = customTextStyle(
                                        color = primaryTextColor,
                                        fontSize = 16.sp,
                                        lineHeight = 22.sp,
                                    )
                                )
                            }
                        },
                        onClick = {
                            when (category) {
                                // Choosing an item stores its key as the subject's rate and then
                                // closes the menu. The row label recomposes from the new key.
                                1 -> viewModel.chineseCorrectRate.intValue = bean.key
                                2 -> viewModel.mathCorrectRate.intValue = bean.key
                                else -> viewModel.englishCorrectRate.intValue = bean.key
                            }
                            expanded.value = false
                        },
                        contentPadding = PaddingValues(0.dp)
                    )
                }
            }
        }

        // This heading sits above the clear icon and the semester grids of textbook covers.
        Text(
            text = R.string.ef.getString2(),
            modifier = Modifier.padding(top = 30.dp),
            style = customTextStyle(
                color = primaryTextColor,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Box(
            modifier = Modifier.padding(top = 20.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The icon reflects whether this subject has a stored textbook id. p0 is used when an
            // id is set and o0 when it is empty.
            Image(
                painter = painterResource(
                    when (category) {
                        1 -> if (viewModel.chineseCheckValue.value.isNotEmpty()) R.mipmap.p0 else R.mipmap.o0
                        2 -> if (viewModel.mathCheckValue.value.isNotEmpty()) R.mipmap.p0 else R.mipmap.o0
                        else -> if (viewModel.englishCheckValue.value.isNotEmpty()) R.mipmap.p0 else R.mipmap.o0
                    }
                ),
                contentDescription = "",
                modifier = Modifier
                    .width(20.dp)
                    .height(20.dp)
                    // 点击清空当前科目已选的教材
                    .appClickable {
                        // Tapping resets only the subject's stored textbook id to "". That
                        // unhighlights every card and hides the lesson section, which needs a
                        // non-empty id. The subject's combineId and rate are left as they are.
                        when (category) {
                            1 -> viewModel.chineseCheckValue.value = ""
                            2 -> viewModel.mathCheckValue.value = ""
                            else -> viewModel.englishCheckValue.value = ""
                        }
                    }
            )
            Text(
                text = R.string.zf.getString2(),
                modifier = Modifier.padding(start = 30.dp),
                style = customTextStyle(
                    color = primaryTextColor,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                )
            )
        }
        // The semester-1 header and grid appear only if at least one book has semester 1. Books
        // with a semester value other than 1 or 2 are never shown.
        if (books.any { it.semester == 1 }) {
            Box(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .fillMaxWidth()
                    .height(29.dp)
                    .background(Color(0x33B2AEF2))
                    .padding(start = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(R.string.xb.getString2(), style = customTextStyle(
                    color = ThemeManager.textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                ))
            }
            // FlowRow wraps the 99dp cards onto new lines as width runs out, with 14dp between
            // cards in a row.
            FlowRow(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The selection state is picked per book but is the same for every card, so all
                // cards share one MutableState and only one can be highlighted at a time.
                books.filter { it.semester == 1 }.forEach { book ->
                    val selectedBook = when (category) {
                        // This branch matches on CategoryType values, while the title, dropdown
                        // and clear icon match on the literals 1 and 2.
                        CategoryType.CHINESE.value -> viewModel.chineseCheckValue
                        CategoryType.MATH.value -> viewModel.mathCheckValue
                        else -> viewModel.englishCheckValue
                    }
                    BookCoverItem(
                        book = book,
                        selectedBook = selectedBook
                    ) {
                        // After the card has stored the id, the view model is asked to fetch
                        // lessons for this subject and textbook. The lesson section shows once
                        // that subject's lesson list is non-empty.
                        viewModel.selectBookLessons(category, book.textbookId)
                    }
                }
            }
        }

        // The semester-2 block mirrors semester 1 but uses 10dp of top padding, since it follows
        // the semester-1 grid rather than the heading.
        if (books.any { it.semester == 2 }) {
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .fillMaxWidth()
                    .height(29.dp)
                    .background(Color(0x33B2AEF2))
                    .padding(start = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(R.string.yb.getString2(), style = customTextStyle(
                    color = ThemeManager.textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                ))
            }
            FlowRow(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                books.filter { it.semester == 2 }.forEach { book ->
                    val selectedBook = when (category) {
                        CategoryType.CHINESE.value -> viewModel.chineseCheckValue
                        CategoryType.MATH.value -> viewModel.mathCheckValue
                        else -> viewModel.englishCheckValue
                    }
                    BookCoverItem(
                        book = book,
                        selectedBook = selectedBook
                    ) {
                        viewModel.selectBookLessons(category, book.textbookId)
                    }
                }
            }
        }

        // 根据当前科目显示对应的可选课程
        val shouldShowCheckbox = when (category) {
            // The lesson section needs both a stored textbook id and loaded lessons. A category
            // matching none of the three CategoryType values gives false here, unlike the other
            // branches.
            CategoryType.MATH.value -> viewModel.mathCheckValue.value.isNotEmpty() && viewModel.mathLessons.isNotEmpty()
            CategoryType.CHINESE.value -> viewModel.chineseCheckValue.value.isNotEmpty() && viewModel.chineseLessons.isNotEmpty()
            CategoryType.ENGLISH.value -> viewModel.englishCheckValue.value.isNotEmpty() && viewModel.englishLessons.isNotEmpty()
            else -> false
        }

        // When this is false the heading and lesson rows are left out of composition entirely, not
        // just hidden.
        if (shouldShowCheckbox) {
            Text(
                text = R.string.jf.getString2(),
                modifier = Modifier.padding(top = 30.dp, bottom = 12.dp),
                style = customTextStyle(
                    color = primaryTextColor,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            // 获取当前科目的课程列表
            val lessons = when (category) {
                // These lessons come from the same view-model list that shouldShowCheckbox just
                // checked as non-empty.
                CategoryType.CHINESE.value -> viewModel.chineseLessons
                CategoryType.MATH.value -> viewModel.mathLessons
                else -> viewModel.englishLessons
            }

            // Each lesson becomes one full-width clickable row, and only one combineId per subject
            // can be stored.
            lessons.forEach { lesson ->
                // 确定当前选中的课程ID
                val isSelected = when (category) {
                    // The row is marked selected when the lesson's combineId equals the subject's
                    // stored combineId. A null combineId never equals a stored String.
                    CategoryType.CHINESE.value -> lesson.combineId == viewModel.chineseCombineId.value
                    CategoryType.MATH.value -> lesson.combineId == viewModel.mathCombineId.value
                    CategoryType.ENGLISH.value -> lesson.combineId == viewModel.englishCombineId.value
                    else -> false
                }

                // Tapping stores the lesson's combineId, with null saved as "", which recomposes
                // every row's isSelected.
                Row(
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .fillMaxWidth()
                        .appClickable {
                            when (category) {
                                // The tap handler switches on the literals 1 and 2, while
                                // isSelected above switches on CategoryType values.
                                1 -> viewModel.chineseCombineId.value = lesson.combineId ?: ""
                                2 -> viewModel.mathCombineId.value = lesson.combineId ?: ""
                                else -> viewModel.englishCombineId.value = lesson.combineId ?: ""
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The selected row shows o0 and others show p0, which is the reverse of the
                    // clear icon's mapping above.
                    Image(
                        painter = painterResource(
                            if (isSelected)
                                R.mipmap.o0
                            else
                                R.mipmap.p0
                        ),
                        contentDescription = "",
                        modifier = Modifier.width(20.dp).height(20.dp)
                    )

                    // A missing combineName shows as empty text, and long names are cut to one
                    // line without an ellipsis.
                    Text(
                        text = lesson.combineName ?: "",
                        modifier = Modifier.padding(start = 10.dp),
                        style = customTextStyle(
                            color = primaryTextColor,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        ),
                        maxLines = 1
                    )
                }
            }
        }
    }
}
