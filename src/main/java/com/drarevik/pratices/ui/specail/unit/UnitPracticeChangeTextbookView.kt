package com.drarevik.pratices.ui.specail.unit

import Res.R as ResR
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.LaunchedEffect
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
import coil3.request.fallback
import com.tortetra.base.smallIconSize
import com.tortetra.base.model.BookInfoBean
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.CustomDropdownMenu
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.clickable
import com.tortetra.ui.theme.PageBackground
import com.tortetra.ui.theme.TextHint
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.TextSecondary
import com.tortetra.ui.theme.TextTitle
import com.tortetra.ui.theme.ThemeColor
import com.tortetra.ui.theme.textStyle
import com.tortetra.ui.widget.safeStatusBarPadding

/**
 * Full-screen textbook picker. All three exits (system back, back icon, confirm button) run the
 * same two steps: clear viewModel.selectedKeys if the textbook changed, then set booksLoading to
 * false. Keep the three copies identical.
 */
@Composable
fun UnitPracticeChangeTextbookView(viewModel: UnitPracticeViewModel) {
    val scroll = rememberScrollState()
    val dropdownExpanded = remember { mutableStateOf(false) }
    // Holds textbookId as it was when the screen opened. Exits compare against it so that
    // selectedKeys is cleared only when a different textbook is chosen. It is "" until the
    // LaunchedEffect below runs.
    val oriTextbookId = remember { mutableStateOf("") }
    // Exits never restore textbookId, because a cover tap has already written the new id. Back
    // keeps the new choice just as confirm does, and only decides whether selectedKeys is cleared.
    BackHandler {
        if (oriTextbookId.value != viewModel.textbookId.value) {
            viewModel.selectedKeys.clear()
        }
        viewModel.booksLoading.value = false
    }
    // Keyed on Unit, so this runs once per entry into composition. Later cover taps therefore
    // don't overwrite the snapshot.
    LaunchedEffect(Unit) {
        oriTextbookId.value = viewModel.textbookId.value
    }

    Column(
        modifier = Modifier
            .background(PageBackground)
            .fillMaxSize()
            .clickable { /*拦截*/ }
            .safeStatusBarPadding()
    ) {

        // 顶部操作栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(44.dp)
        ) {
            // The padding is applied after size(44.dp), so the icon is drawn in the 26 × 16 dp
            // area left inside the 44 dp box (44 − 18 wide, 44 − 14 − 14 high).
            Image(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(44.dp)
                    .padding(top = 14.dp, bottom = 14.dp, end = 18.dp)
                    .clickable {
                        // Same steps as the BackHandler above.
                        if (oriTextbookId.value != viewModel.textbookId.value) {
                            viewModel.selectedKeys.clear()
                        }
                        viewModel.booksLoading.value = false
                    },
                painter = painterResource(id = ResR.mipmap.ic_back),
                contentDescription = ""
            )

            //标题

            Text(
                modifier = Modifier.align(
                    alignment = Alignment.Center
                ),
                text = getString(ResR.string.change_textbook_title),
                style = textStyle(
                    color = TextTitle,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                )
            )
        }

        // Stacks the page column and, when viewModel.gradeLoading is true, the NetErrorView drawn
        // over it.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {

                // weight(1f) gives the scrolling list only the height left after the confirm
                // button and upload row. Those two stay pinned at the bottom and never scroll. The
                // padding comes after verticalScroll, so it sits inside the scrolled content.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(scroll)
                        .padding(
                            horizontal = smallIconSize,
                        )
                ) {

                    Text(
                        modifier = Modifier.padding(top = 20.dp),
                        text = getString(ResR.string.select_grade),
                        style = textStyle(
                            color = TextPrimary,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    )

                    //年级下拉框

                    Box(
                        modifier = Modifier
                            .padding(top = 20.dp)
                            .wrapContentSize(Alignment.Center)
                    ) {
                        // Tapping the field toggles the menu. A second tap closes it, as does
                        // onDismissRequest.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(color = Color(0xFFF5F7F9))
                                .padding(vertical = 15.dp, horizontal = 20.dp)
                                .clickable {
                                    dropdownExpanded.value = !dropdownExpanded.value
                                },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Shows the label of the option whose key equals viewModel.grade. The
                            // text is empty when no option matches, including when gradeOptions is
                            // empty.
                            Text(
                                modifier = Modifier.weight(1f),
                                text = viewModel.gradeOptions
                                    .firstOrNull { it.key == viewModel.grade }?.value ?: "",
                                style = textStyle(
                                    color = TextPrimary,
                                    fontSize = 16.sp,
                                    lineHeight = 22.sp
                                )
                            )

                            // The arrow follows dropdownExpanded: up while the menu is open, down
                            // while it is closed.
                            Image(
                                modifier = Modifier
                                    .width(12.dp)
                                    .height(6.dp),
                                painter = painterResource(if (dropdownExpanded.value) ResR.mipmap.ic_arrow_up else ResR.mipmap.ic_arrow_down),
                                contentDescription = ""
                            )
                        }

                        // Anchored to the enclosing Box and opened 6 dp below it. The width is
                        // fixed at 315 dp, whatever the width of the field above.
                        CustomDropdownMenu(
                            expanded = dropdownExpanded.value,
                            onDismissRequest = { dropdownExpanded.value = false },
                            offset = DpOffset(0.dp, 6.dp),
                            modifier = Modifier
                                .width(315.dp)
                                .shadow(
                                    elevation = 8.dp,
                                    shape = RoundedCornerShape(16.dp),
                                    ambientColor = Color(0x30AEAEAE),
                                    spotColor = Color(0x60AEAEAE)
                                )

                        ) {
                            // The current grade's row gets the tinted background. Picking a row
                            // calls setGrade and then changeGrade with the same key, and closes
                            // the menu.
                            viewModel.gradeOptions.forEach { item ->
                                DropdownMenuItem(
                                    text = {
                                        Box(
                                            modifier = Modifier
                                                .background(
                                                    if (item.key == viewModel.grade)
                                                        Color(0x33B2AEF2)
                                                    else
                                                        Color.Transparent
                                                )
                                                .fillMaxWidth()
                                                .height(54.dp),
                                            contentAlignment = Alignment.CenterStart
                                        ) {
                                            Text(
                                                modifier = Modifier.padding(
                                                    start = 20.dp
                                                ),
                                                text = item.value,
                                                style = textStyle(
                                                    color = TextPrimary,
                                                    fontSize = 16.sp,
                                                    lineHeight = 22.sp
                                                )
                                            )
                                        }
                                    },
                                    onClick = {
                                        viewModel.setGrade(item.key)
                                        viewModel.changeGrade(item.key)
                                        dropdownExpanded.value = false
                                    },
                                    contentPadding = PaddingValues(0.dp)
                                )
                            }
                        }
                    }

                    //选择教辅系列
                    Text(
                        modifier = Modifier.padding(top = 30.dp),
                        text = getString(ResR.string.select_textbook_series),
                        style = textStyle(
                            color = TextPrimary,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    )

                    //上册
                    if (viewModel.textbooks.any { it.semester == 1 }) {
                        // Rendered only when at least one textbook has semester 1. Textbooks whose
                        // semester is neither 1 nor 2 appear in no section.
                        Box(
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .fillMaxWidth()
                                .height(29.dp)
                                .background(Color(0x33B2AEF2))
                                .padding(
                                    start = 16.dp
                                ),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = getString(ResR.string.upper_volume),
                                style = textStyle(
                                    color = ThemeColor().progress(),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }

                        // Covers are 99 dp wide with 14 dp gaps and wrap onto new lines. For
                        // example, three in a row need 3 × 99 + 2 × 14 = 325 dp.
                        FlowRow(
                            modifier = Modifier
                                .padding(
                                    top = 20.dp
                                )
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // BookCoverItem has already written item.textbookId into textbookId
                            // before this callback runs. The callback also records the name and
                            // calls ensureGradeBooks. The id argument is ignored; the captured
                            // item is used instead.
                            viewModel.textbooks.filter { it.semester == 1 }.forEach { item ->
                                BookCoverItem(
                                    book = item,
                                    selectedBook = viewModel.textbookId,
                                    onBookSelected = {
                                        viewModel.textbookId.value = item.textbookId
                                        viewModel.textbookName.value = item.name
                                        viewModel.getBookOptionInfo()
                                    }
                                )
                            }
                        }
                    }


                    //下册
                    if (viewModel.textbooks.any { it.semester == 2 }) {
                        // Same layout as the upper-volume section, for textbooks with semester 2.
                        Box(
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .fillMaxWidth()
                                .height(29.dp)
                                .background(Color(0x33B2AEF2))
                                .padding(
                                    start = 16.dp
                                ),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = getString(ResR.string.lower_volume),
                                style = textStyle(
                                    color = ThemeColor().progress(),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }

                        FlowRow(
                            modifier = Modifier
                                .padding(
                                    top = 20.dp
                                )
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Same selection steps as the semester 1 list.
                            viewModel.textbooks.filter { it.semester == 2 }.forEach { item ->
                                BookCoverItem(
                                    book = item,
                                    selectedBook = viewModel.textbookId,
                                    onBookSelected = {
                                        viewModel.textbookId.value = item.textbookId
                                        viewModel.textbookName.value = item.name
                                        viewModel.getBookOptionInfo()
                                    }
                                )
                            }
                        }
                    }


                    Spacer(
                        modifier = Modifier.height(10.dp)
                    )

                }

                // Runs exactly the exit steps of the back paths. The selection itself was already
                // applied when a cover was tapped.
                CustomButton(
                    modifier = Modifier
                        .padding(
                            start = smallIconSize,
                            end = smallIconSize
                        )
                        .fillMaxWidth(),
                    height = 59,
                    text = getString(ResR.string.confirm),
                ) {
                    if (oriTextbookId.value != viewModel.textbookId.value) {
                        viewModel.selectedKeys.clear()
                    }
                    viewModel.booksLoading.value = false
                }


                Row(
                    modifier = Modifier
                        .padding(
                            top = 12.dp,
                            bottom = 20.dp
                        )
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = getString(ResR.string.upload_book_prompt),
                        style = textStyle(
                            color = TextSecondary,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    )

                    Text(
                        modifier = Modifier.clickable {
                            // finalListener is empty, so nothing on this screen reacts when the
                            // upload dialog finishes.
                            GlobalDialogController.show(
                                GlobalDialogContent.UploadBookDialogContent(
                                    finalListener = { }
                                )
                            )
                        },
                        text = getString(ResR.string.upload_book),
                        style = textStyle(
                            color = ThemeColor().progress(),
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    )
                }

            }
            // The later child of the Box, so it covers the page while shown. Retry refetches with
            // the current grade and category. Cancel does nothing, so the view stays until
            // gradeLoading turns false.
            if (viewModel.gradeLoading.value) {
                NetErrorView(
                    false,
                    onCancel = { },
                    onRetry = {
                        viewModel.fetchGradeBooks(viewModel.grade, viewModel.category)
                    }
                )
            }
        }
    }
}

/**
 * One selectable cover. A cover counts as selected when selectedBook holds its textbookId, so
 * books sharing an id highlight together.
 */
@Composable
fun BookCoverItem(
    book: BookInfoBean,
    selectedBook: MutableState<String>,
    onBookSelected: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(bottom = 20.dp)
            .width(width = 99.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fixed 99 × 131 dp frame around a 79 × 111 dp image, leaving a 10 dp margin on every
        // side. The border width drops to 0 dp and the background changes when the cover is not
        // selected.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .width(99.dp)
                .height(131.dp)
                .border(
                    width = if (selectedBook.value == book.textbookId) 2.dp else 0.dp,
                    color = Color(0xFFA7A3F1),
                    shape = RoundedCornerShape(8.dp)
                )
                .background(color = Color(if (selectedBook.value == book.textbookId) 0xFFF0EFFF else 0xFFF5F7F9))
                .clickable {
                    // Logged at error level on every tap.
                    Logger.error("BookCoverItem","------------BookCoverItem: ${book.textbookId}")
                    // Writes the shared state itself before calling onBookSelected. The highlight
                    // moves even if the callback leaves selectedBook alone.
                    selectedBook.value = book.textbookId
                    onBookSelected(book.textbookId)
                },
            contentAlignment = Alignment.Center
        ) {
            // Coil shows the placeholder through fallback when coverImageUrl is null, and through
            // error when loading fails. Either way the cover area is never blank.
            AsyncImage(
                model = ImageRequest
                    .Builder(LocalContext.current)
                    .data(book.coverImageUrl)
                    .fallback(ResR.mipmap.ic_book_cover_placeholder)
                    .error(ResR.mipmap.ic_book_cover_placeholder)
                    .crossfade(true)
                    .build(),
                contentDescription = "",
                modifier = Modifier
                    .width(79.dp)
                    .height(111.dp)
            )
        }
        //教辅书籍名
        Text(
            modifier = Modifier.padding(top = 6.dp),
            text = book.name,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = textStyle(
                color = TextPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )
        // The revision line is added only for a non-empty revision, kept to one line and cut with
        // an ellipsis.
        if (!book.revision.isNullOrEmpty()) {
            Text(
                text = book.revision!!,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = textStyle(
                    color = TextHint,
                    fontSize = 12.sp,
                    lineHeight = 12.sp
                )
            )
        }
    }


}
