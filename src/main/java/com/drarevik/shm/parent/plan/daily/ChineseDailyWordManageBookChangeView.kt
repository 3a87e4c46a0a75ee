/*
 * Lets the user pick a textbook from the lists the view model supplies, with an optional grade
 * picker above and a confirm button below. The list comes from viewModel.bookList(), and its books
 * appear in two sections, one for semester 1 and one for semester 2. A pick is first kept only in
 * local state, selectedKey for the highlight and selectBookInfo for the book itself. Nothing is
 * written back to the view model until the confirm button is pressed. Every way out (system back,
 * the back icon, confirm) closes the page by setting showBookChange() to false, and a
 * network-error overlay can reload the list for the current grade.
 */
package com.drarevik.shm.parent.plan.daily

import Res.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.drarevik.shm.parent.plan.daily.vms.ChineseDailyWordsManageViewModel
import com.tortetra.base.smallIconSize
import com.tortetra.base.model.BookInfoBean
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.KVBean
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.CustomDropdownMenu
import com.tortetra.common.util.getString2
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.clickable
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.pageBackground
import com.tortetra.ui.theme.textHint
import com.tortetra.ui.theme.textPrimary
import com.tortetra.ui.theme.textSecondary
import com.tortetra.ui.theme.textStyle
import com.tortetra.ui.theme.textTitle
import com.tortetra.ui.widget.safeStatusBarPadding

/**
 * 语文词书切换页面
 *
 * @param viewModel 视图模型
 */
@Composable
fun ChineseDailyWordManageBookChangeView(
    viewModel: ChineseDailyWordsManageViewModel
) {
    // 滚动状态
    val scrollState = rememberScrollState()
    // 年级下拉菜单是否展开
    var isShowFinishMenu by remember { mutableStateOf(false) }

    // 当前选中的教材 id
    val selectedKey = remember { mutableStateOf(viewModel.selectedBookId().value) }
    // The book the user tapped last. It stays null until a cover is tapped, so pressing confirm
    // without tapping commits nothing and only closes the page.
    var selectBookInfo by remember {
        mutableStateOf<BookInfoBean?>(null)
    }

    // System back does the same as the back icon: it clears the flag and drops any pending pick.
    BackHandler {
        viewModel.showBookChange().value = false
    }

    // fillMaxSize together with the opaque pageBackground makes this page cover whatever lies
    // under it, and the empty clickable takes the taps that would otherwise reach it.
    Column(
        modifier = Modifier
            .background(pageBackground)
            .fillMaxSize()
            // 消费点击事件
            .clickable {

            }
            .safeStatusBarPadding()
    ) {
        // A 44 dp top bar with the back icon at the start and the title centred over the full
        // width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(44.dp)
        ) {
            // The padding sits inside the 44 dp size, so the icon is drawn in a 26 by 16 dp area
            // (44 − 18 wide, 44 − 14 − 14 tall).
            Image(
                painter = painterResource(R.mipmap.l),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(44.dp)
                    .padding(top = 14.dp, end = 18.dp, bottom = 14.dp)
                    .clickable {
                        // Closes without touching selectedBookId, so any cover tapped on this page
                        // is discarded.
                        viewModel.showBookChange().value = false
                    },
            )
            Text(
                getString2(R.string.Rd),
                Modifier.align(Alignment.Center),
                style = textStyle(textTitle, 18.sp, FontWeight.Bold, lineHeight = 25.sp)
            )
        }

        // The outer Box lets NetErrorView, added after the Column, draw on top of the whole body.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                // weight(1f) gives the scrolling area all the height left over by the button and
                // the footer row, which keeps those two at the bottom while the lists scroll.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(scrollState)
                        .padding(
                            horizontal = smallIconSize // 屏幕边距
                        )
                ) {
                    // 选择年级
                    if (viewModel.isGradeSelectable()) {
                        // The grade heading and picker are composed only when isGradeSelectable()
                        // returns true.
                        Text(
                            getString2(R.string.Sd),
                            modifier = Modifier.padding(top = 20.dp),
                            style = textStyle(textPrimary, 16.sp, lineHeight = 22.sp)
                        )
                        // The dropdown is placed in the same Box as the row that opens it, so the
                        // two stay together on screen.
                        Box(
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .wrapContentSize(Alignment.Center)
                        ) {
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Color(0xFFF5F7F9))
                                    .padding(horizontal = 20.dp, vertical = 15.dp)
                                    .clickable {
                                        // Each tap on the row flips the flag, so a second tap
                                        // closes a menu that is open.
                                        isShowFinishMenu = !isShowFinishMenu
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The label is the value of the gradeList() entry whose key equals
                                // currentGrade(); if no entry matches, the label is blank.
                                Text(
                                    viewModel.gradeList().find { it.key == viewModel.currentGrade() }?.value
                                        ?: "",
                                    modifier = Modifier.weight(1f),
                                    style = textStyle(textPrimary, 16.sp, lineHeight = 22.sp)
                                )
                                // The arrow drawable changes with the menu state, so it points one
                                // way when the menu is open and the other way when it is closed.
                                Image(
                                    painter = painterResource(if (isShowFinishMenu) R.mipmap.h else R.mipmap.d),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .width(12.dp)
                                        .height(6.dp)
                                )
                            }

                            // The open flag and a lambda that resets it to false are passed in
                            // first. Each item tints the entry whose key equals currentGrade().
                            // Tapping an item calls setCurrentGrade and then onGradeChanged with
                            // that key, then closes the menu. The grade is stored first, so
                            // onGradeChanged can already read the new value.
                            CustomDropdownMenu(
                                isShowFinishMenu,
                                { isShowFinishMenu = false },
                                Modifier
                                    .width(315.dp)
                                    .shadow(
                                        8.dp,
                                        RoundedCornerShape(16.dp),
                                        ambientColor = Color(0x30AEAEAE),
                                        spotColor = Color(0x60AEAEAE)
                                    ),
                                DpOffset(0.dp, 6.dp)
                            ) {
                                // 菜单内容
                                viewModel.gradeList().forEach { item: KVBean ->
                                    DropdownMenuItem(
                                        text = {
                                            Box(
                                                modifier = Modifier
                                                    .background(
                                                        if (item.key == viewModel.currentGrade()) Color(
                                                            0x33B2AEF2
                                                        ) else Color.White
                                                    )
                                                    .fillMaxWidth()
                                                    .height(54.dp),
                                                contentAlignment = Alignment.CenterStart
                                            ) {
                                                // The 20 dp start padding here stands in for the
                                                // item padding that contentPadding = 0 removes.
                                                Text(
                                                    item.value,
                                                    Modifier.padding(start = 20.dp),
                                                    style = textStyle(textPrimary, 16.sp, lineHeight = 22.sp)
                                                )
                                            }
                                        },
                                        onClick = {
                                            viewModel.setCurrentGrade(item.key)
                                            viewModel.onGradeChanged(item.key)
                                            isShowFinishMenu = false
                                        },
                                        contentPadding = PaddingValues(0.dp),
                                    )
                                }
                            }
                        }

                    }
                    // The top gap is 30 dp when the grade picker sits above it and 20 dp when it
                    // does not.
                    Text(
                        getString2(R.string.ef),
                        modifier = Modifier.padding(top = if (viewModel.isGradeSelectable()) 30.dp else 20.dp),
                        style = textStyle(textPrimary, 16.sp, lineHeight = 22.sp)
                    )

                    // 获取上学期学期下的教材数据
                    if (viewModel.bookList().firstOrNull { it.semester == 1 } != null) {
                        // The semester-1 header and grid are composed only when at least one book
                        // has semester == 1. A book with any other semester value appears in
                        // neither section.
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
                            Text(
                                getString2(R.string.xb),
                                style = textStyle(appColors.primary, 14.sp, FontWeight.Bold)
                            )
                        }

                        // FlowRow wraps the 99 dp covers onto as many rows as needed, with 14 dp
                        // between covers in a row.
                        FlowRow(
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(space = 14.dp) // 水平间距
                        ) {
                            // The list is filtered again here, so only semester-1 books reach this
                            // grid.
                            viewModel.bookList().filter { it.semester == 1 }.forEach {
                                BookCoverItem(
                                    it,
                                    selectedBook = selectedKey
                                ) { bookId ->
                                    selectedKey.value = bookId
                                    // Here it is the book from the forEach above, so the tap
                                    // stores both the id, used for the highlight, and the full
                                    // bean that confirm will commit.
                                    selectBookInfo = it
                                }
                            }
                        }

                    }

                    // 获取下学期学期下的教材数据
                    if (viewModel.bookList().firstOrNull { it.semester == 2 } != null) {
                        // The top gap is only 10 dp because the last row of covers above already
                        // adds its own 20 dp bottom padding.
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
                            Text(
                                getString2(R.string.yb),
                                style = textStyle(appColors.primary, 14.sp, FontWeight.Bold)
                            )
                        }

                        FlowRow(
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(space = 14.dp), // 水平间距
                        ) {
                            // Same flow as the semester-1 grid, for books with semester == 2.
                            viewModel.bookList().filter { it.semester == 2 }.forEach {
                                BookCoverItem(
                                    it,
                                    selectedBook = selectedKey
                                ) { bookId ->
                                    selectedKey.value = bookId
                                    selectBookInfo = it
                                }
                            }
                        }
                    }

                    // Leaves a small gap after the last cover so it does not end flush with the
                    // bottom of the scrolling area.
                    Spacer(Modifier.height(10.dp))
                }

                CustomButton(
                    Modifier
                        .padding(start = smallIconSize, end = smallIconSize)
                        .fillMaxWidth(),
                    59,
                    text = getString2(R.string.X)
                ) {
                    // A change is committed only when a book was tapped and its textbookId differs
                    // from the current one. Then id and name are both written before onBookChanged
                    // runs. For example, if the current book is A and the user taps B and then A
                    // again, selectBookInfo is A, the ids match, and nothing is written.
                    selectBookInfo?.let {
                        if (it.textbookId != viewModel.selectedBookId().value) {
                            viewModel.selectedBookId().value = it.textbookId
                            viewModel.selectedBookName().value = it.name
                            viewModel.onBookChanged()
                        }
                    }
                    // This runs whether or not anything was committed, so confirm always closes
                    // the page.
                    viewModel.showBookChange().value = false
                }

                // A centred footer line: a plain prompt followed by a tappable text in the primary
                // colour.
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp, bottom = 20.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        getString2(R.string.Ne),
                        style = textStyle(textSecondary, 16.sp, lineHeight = 22.sp)
                    )

                    Text(
                        getString2(R.string.Oe),
                        modifier = Modifier.clickable {
                            // Opens the global upload-book dialog. The callback passed to it is
                            // empty, so nothing on this page reacts when the dialog reports back.
                            GlobalDialogController.show(
                                GlobalDialogContent.UploadBookDialogContent {
                                }
                            )
                        },
                        style = textStyle(appColors.primary, 16.sp, lineHeight = 22.sp)
                    )
                }
            }

            // Drawn last inside the Box, so while showNetError() is true it covers the lists and
            // the button.
            if (viewModel.showNetError().value) {
                NetErrorView(
                    false,
                    {
                    },
                    {
                        // Retry reloads the list for currentGrade() with CategoryType.CHINESE, the
                        // same grade the picker label shows.
                        viewModel.loadBookList(viewModel.currentGrade(), CategoryType.CHINESE)
                    }
                )
            }
        }
    }
}

/**
 * 教材封面条目
 *
 * @param book 教材信息
 * @param selectedBook 当前选中的教材 id
 * @param onBookSelected 点击时回调教材 id
 */
@Composable
fun BookCoverItem(
    book: BookInfoBean,
    selectedBook: MutableState<String>,
    onBookSelected: (String) -> Unit
) {
    // The column is 99 dp wide, the same width as the cover box, so a long name wraps under the
    // cover instead of widening the cell.
    Column(
        modifier = Modifier
            .padding(bottom = 20.dp)
            .width(99.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A cover counts as selected when selectedBook.value equals its textbookId. Selected
        // covers get a 2 dp tinted border and a light tint; the others get a zero-width
        // transparent border and grey. Because every cover reads the same MutableState, a tap
        // changes the highlight on all covers at once, and books that share an id are highlighted
        // together.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .width(99.dp)
                .height(131.dp)
                .border(
                    if (selectedBook.value == book.textbookId) 2.dp else 0.dp,
                    if (selectedBook.value == book.textbookId) Color(0xFFA7A3F1) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .background(Color(if (selectedBook.value == book.textbookId) 0xFFF0EFFF else 0xFFF5F7F9))
                .clickable {
                    // Only the id is passed back; the caller decides what else to keep for the
                    // tapped book.
                    onBookSelected(book.textbookId)
                },
            contentAlignment = Alignment.Center
        ) {
            // The 79 by 111 dp image sits centred in the 99 by 131 dp box, leaving 10 dp on each
            // side. The same drawable serves as placeholder while loading and as the fallback when
            // loading fails.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(book.coverImageUrl)
                    .placeholder(R.mipmap.F0)
                    .error(R.mipmap.F0)
                    .crossfade(true)
                    .build(),
                contentDescription = "",
                modifier = Modifier
                    .width(79.dp)
                    .height(111.dp)
            )
        }
        // The name is limited to two centred lines.
        Text(
            book.name,
            Modifier.padding(top = 6.dp),
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = textStyle(textPrimary, 14.sp, lineHeight = 20.sp)
        )
        // The revision line is added only when revision is neither null nor empty; that check is
        // what makes the !! below non-null.
        if (!book.revision.isNullOrEmpty()) {
            Text(
                book.revision!!,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = textStyle(textHint, 12.sp, lineHeight = 12.sp)
            )
        }
    }
}
