/*
 * Shows every recorded error item for one kid and subject as a refreshable list, with actions to
 * print the list or open weak-point practice. A ViewModel, keyed by subject and kid, owns the
 * list, the paging and loading flags, the error items and the print state. The page reads that
 * state and sends refresh, load-more and print requests back to it. The list's entries are
 * dispatched by type to four row composables below; the header and footer draw the rounded top and
 * bottom of the card that the data rows form. The isPrinting and isPrintBlocked flags are shared
 * by the back handler, the print button and the print dialog overlay.
 */
package com.drarevik.pratices.ui.tools.errall

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.R
import com.tortetra.base.model.CategoryType
import com.tortetra.base.spacingSize
import com.tortetra.base.util.queryVipStatus
import com.tortetra.base.util.runIfVip
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.print.HighRateErrItemBean
import com.tortetra.base.views.print.generateBitmaps
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.model.VIPStatus
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.ColorLockedButtonEnd
import com.tortetra.ui.theme.ColorLockedButtonStart
import com.tortetra.ui.theme.ColorPageBackground
import com.tortetra.ui.theme.ColorSurface
import com.tortetra.ui.theme.ColorTextLocked
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.themeColors
import com.tortetra.ui.theme.themeTextStyle
import com.tortetra.ui.widget.SwipeRefresh
import com.tortetra.ui.widget.safeStatusBarPadding
import kotlinx.coroutines.launch

/**
 * 错题全集页面
 */
@Composable
fun ErrBookAllPage(
    kidId: String,
    categoryType: CategoryType,
    range: Int,
    grade: Int,
    semester: Int,
    textbookId: String = "",
    unitId: Int,
    summaryDesc: AnnotatedString,
    errScope: String
) {
    // 创建ViewModel工厂
    val factory = ErrBookAllVMFactory(
        category = categoryType,
        grade = grade,
        semester = semester,
        textbookId = textbookId,
        unitId = unitId,
        range = range,
        kidId = kidId
    )

    // 按学科和孩子ID区分ViewModel实例
    val vmKey = "ErrBookAllVMFactory_${categoryType.value}_${kidId}"
    // Because the key combines the subject value and kidId, each subject and kid pair gets its own
    // instance in the same store owner. The factory built above is only used when no instance
    // exists yet for that key, so changing grade, semester or unit with the same key reuses the
    // old instance and its filters. Composing without a ViewModelStoreOwner throws here.
    val viewModel: ErrBookAllViewModel = viewModel(
        viewModelStoreOwner = LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
        key = vmKey,
        factory = factory,
    )

    // 获取VIP状态
    val vipStatus = queryVipStatus(kidId)

    // 获取协程作用域
    val coroutineScope = rememberCoroutineScope()
    // The page must be hosted where LocalContext is the Activity itself. A wrapped context fails
    // this cast with ClassCastException as soon as the page composes, not only when printing.
    val activity = LocalContext.current as Activity

    // While printing, back does not leave the page: it clears isPrinting, which removes
    // PrintDialogView, and raises isPrintBlocked. The print coroutine is not cancelled here, so
    // its join and the bitmap check that follows still run after a back press.
    BackHandler {
        if (viewModel.isPrinting.value) {
            // 如果正在打印，阻止返回
            viewModel.isPrinting.value = false
            viewModel.isPrintBlocked.value = true
        } else {
            // 否则正常返回
            ZNavigator.popBackStack()
        }
    }

    // 页面内容
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPageBackground)
    ) {
        // As the Box's first child, this 256dp header image is drawn behind the column and
        // overlays that follow, at the top of the page.
        Image(
            painter = painterResource(id = R.mipmap.practices_mipmap_lower_h),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(256.dp),
            contentScale = ContentScale.FillBounds
        )
        // The title bar, the list and the buttons stack vertically below the status bar. The
        // list's weight(1f) gives it all the height the title bar and button row leave over.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeStatusBarPadding()
        ) {

            // 标题栏
            CommonTitleBar(
                title = when (categoryType) {
                    // Math has its own title, and Chinese and English share one string. Any other
                    // category gets an empty title.
                    CategoryType.MATH -> R.string.err_book_all_title_math.getString()
                    CategoryType.CHINESE -> R.string.err_book_all_title.getString()
                    CategoryType.ENGLISH -> R.string.err_book_all_title.getString()
                    else -> ""
                },
                backgroundColor = Color.Transparent,
                titleStyle = themeTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                ),
                onBackClick = {
                    // 返回上一页
                    ZNavigator.popBackStack()
                }
            )

            // 使用通用刷新列表控件
            SwipeRefresh(
                Modifier.fillMaxSize(),
                Modifier
                    .padding(horizontal = spacingSize)
                    .fillMaxWidth()
                    .weight(1f),
                refreshing = viewModel.isRefreshing.value,
                loading = viewModel.isLoadingMore.value,
                canLoadMore = viewModel.hasNext.value,
                showEmptyAction = false,
                onRefresh = { viewModel.loadData() },
                onLoad = { viewModel.loadData(isMore = true) },
                list = viewModel.listItems
            ) { _, item ->
                // 根据类型渲染不同的item
                when (item.type) {
                    // The summary row shows the summaryDesc argument passed into the page, not
                    // data loaded by the ViewModel.
                    ErrBookAllListItemType.SUMMARY -> {
                        ListItemSummary(summaryDesc)
                    }

                    ErrBookAllListItemType.HEADER -> {
                        // The header only needs the subject, which picks the first column's label.
                        ListItemHeader(categoryType)
                    }

                    ErrBookAllListItemType.DATA -> {
                        // A DATA entry whose item is null renders nothing, so it takes up no space
                        // in the list.
                        item.item?.let {
                            ListItemData(it)
                        }
                    }

                    ErrBookAllListItemType.FOOTER -> {
                        // The footer closes the rounded card that the header opens around the data
                        // rows.
                        ListItemFooter()
                    }
                }
            }

            // 底部按钮
            Row(
                modifier = Modifier
                    .padding(
                        start = spacingSize,
                        end = spacingSize,
                        bottom = 25.dp
                    )
                    .fillMaxWidth(),
                horizontalArrangement = if (categoryType == CategoryType.MATH) Arrangement.Center else Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Math shows only the weak-practice button, centred. Other subjects show print and
                // weak-practice side by side, pushed to both edges by SpaceBetween.
                if (categoryType == CategoryType.MATH) {
                    // 数学：只渲染重点练习按钮
                    CustomButton(
                        Modifier.width(150.dp),
                        44,
                        4,
                        10,
                        R.string.err_book_weak_practice.getString(),
                        themeTextStyle(
                            color = if (vipStatus == VIPStatus.VIP) ColorSurface else ColorTextLocked,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 24.sp
                        ),
                        if (vipStatus != VIPStatus.VIP) ColorLockedButtonStart else themeColors().primary,
                        if (vipStatus != VIPStatus.VIP) ColorLockedButtonEnd else Color(0xFFA7A3F1),
                        onClick = {
                            // VIP校验通过后跳转薄弱练习页
                            runIfVip(kidId) {
                                // Sends the same filters this page was opened with, plus the
                                // summary text, so the weak-practice page covers the same error
                                // set. The second button below builds an identical map.
                                ZNavigator.navigateWithArguments(
                                    "practice_err_book_weak_page",
                                    mapOf(
                                        "categoryType" to categoryType,
                                        "kidId" to kidId,
                                        "grade" to grade,
                                        "semester" to semester,
                                        "textbookId" to textbookId,
                                        "unitId" to unitId,
                                        "range" to range,
                                        "summaryDesc" to summaryDesc
                                    )
                                )
                            }
                        }
                    )
                } else {
                    // 语文英语：渲染两个并排的按钮
                    CustomButton(
                        Modifier.width(150.dp),
                        44,
                        4,
                        10,
                        R.string.err_book_print.getString(),
                        themeTextStyle(
                            color = ColorSurface,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 24.sp
                        ),
                        Color(0xFFF27474),
                        Color(0xFFFD8888),
                        onClick = {
                            // 打印
                            coroutineScope.launch {
                                // Setting isPrinting before any work starts shows PrintDialogView
                                // and makes back presses interrupt printing. The next line clears
                                // any isPrintBlocked left by an earlier back press, so each tap
                                // starts with a fresh block state.
                                viewModel.isPrinting.value = true
                                viewModel.isPrintBlocked.value = false
                                // This local is written by the inner coroutine below and read
                                // once it has finished.
                                var bitmaps: List<Bitmap> = emptyList()
                                // 异步生成打印位图
                                val job = coroutineScope.launch {
                                    // Only non-math subjects reach this button. English uses its
                                    // own strategy title, and every other subject, Chinese
                                    // included, uses the math-named string.
                                    val strategy = if (categoryType == CategoryType.ENGLISH) {
                                        R.string.title_strategy_change.getString()
                                    } else {
                                        R.string.title_strategy_math.getString()
                                    }
                                    // errScope fills the placeholder in the subtitle resource, so
                                    // the printout states which error range it covers.
                                    val subTitle = R.string.sub_title_all.getString(errScope)
                                    // The same list of error items is rendered for every print.
                                    // generateBitmaps needs the Activity, which is why the context
                                    // is cast above.
                                    bitmaps = generateBitmaps(activity, viewModel.errItems, strategy, subTitle)
                                }

                                // 等待位图生成完成
                                job.join()
                                // printBitmaps is called at most once per tap. If nothing was
                                // generated, the failure toast is shown and isPrinting is cleared,
                                // which also hides PrintDialogView.
                                if (bitmaps.isNotEmpty()) {
                                    // The bitmaps are handed to the ViewModel only after join has
                                    // returned, so the list is complete when printBitmaps reads
                                    // it.
                                    viewModel.printBitmaps(bitmaps)
                                } else {
                                    "打印失败".showShortAppText()
                                    viewModel.isPrinting.value = false // 打印失败
                                }
                            }
                        }
                    )

                    CustomButton(
                        Modifier.width(150.dp),
                        44,
                        4,
                        10,
                        R.string.err_book_weak_practice.getString(),
                        themeTextStyle(
                            color = if (vipStatus == VIPStatus.VIP) ColorSurface else ColorTextLocked,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 24.sp
                        ),
                        if (vipStatus != VIPStatus.VIP) ColorLockedButtonStart else themeColors().primary,
                        if (vipStatus != VIPStatus.VIP) ColorLockedButtonEnd else Color(0xFFA7A3F1),
                        onClick = {
                            // VIP校验通过后跳转薄弱练习页
                            runIfVip(kidId) {
                                ZNavigator.navigateWithArguments(
                                    "practice_err_book_weak_page",
                                    mapOf(
                                        "categoryType" to categoryType,
                                        "kidId" to kidId,
                                        "grade" to grade,
                                        "semester" to semester,
                                        "textbookId" to textbookId,
                                        "unitId" to unitId,
                                        "range" to range,
                                        "summaryDesc" to summaryDesc
                                    )
                                )
                            }
                        }
                    )
                }
            }
        }

        // 打印位图预览
        if (viewModel.bitmaps.size > 0) {
            // When the ViewModel holds bitmaps, they are shown in a 300dp preview strip. It is
            // drawn after the column, so it covers the top of the list and title bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .safeStatusBarPadding()
            ) {
                // This reads the ViewModel's bitmaps list, not the local list in the print
                // coroutine. Each image gets a fixed 200dp width and the full row height.
                viewModel.bitmaps.forEach { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .width(200.dp)
                            .fillMaxHeight()
                    )
                }
            }
        }

        // The error view covers the page only while isLoading is true and the list has no entries,
        // so a failed load-more with items already shown keeps the list. Retry calls loadData()
        // without isMore, which asks for a fresh load.
        if (viewModel.isLoading.value && viewModel.listItems.isEmpty()) {
            NetErrorView(
                onBack = { ZNavigator.popBackStack() },
                onRetry = { viewModel.loadData() })
        }

        // The print dialog is the Box's last child, so it sits above every other layer while
        // isPrinting is true.
        if (viewModel.isPrinting.value) {
            PrintDialogView()
        }
    }
}

/**
 * 错题概要
 */
@Composable
fun ListItemSummary(summaryDesc: AnnotatedString) {
    // Modifier order matters here. The first padding leaves an 8dp gap above the card, the clip
    // then rounds the white background, and the last padding insets the content by 20dp on the
    // sides and bottom.
    Column(
        modifier = Modifier
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The badge image and the title text share one 140.72 by 26.64dp box, with the text
        // centred on top of the image.
        Box(
            modifier = Modifier
                .height(26.64.dp)
                .width(140.72.dp),
            contentAlignment = Alignment.Center
        ) {
            // FillBounds stretches the image to exactly the box size, whatever the drawable's own
            // aspect ratio is.
            Image(
                painter = painterResource(R.mipmap.practices_mipmap_lower_c),
                contentDescription = null,
                modifier = Modifier
                    .height(26.64.dp)
                    .width(140.72.dp),
                contentScale = ContentScale.FillBounds
            )

            // Declared after the image, the title is drawn on top of it in the light surface
            // colour.
            Text(
                text = R.string.err_book_summary_title.getString(),
                style = themeTextStyle(
                    color = ColorSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp
                )
            )
        }

        // Alignment.Top keeps the bullet at the first line of a summary that wraps. The bullet is
        // an empty Text clipped to a 7dp circle, and its 6dp top padding puts its centre at 6 +
        // 3.5 = 9.5dp, close to the middle of the first 20sp line at default font scale.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 圆点
            Text(
                text = "",
                modifier = Modifier
                    .padding(top = 6.dp)
                    .clip(CircleShape)
                    .size(7.dp)
                    .background(Color(0xFFA7A3F1))
            )

            // summaryDesc is an AnnotatedString, so any span styles it carries are applied over
            // this base style.
            Text(
                text = summaryDesc,
                modifier = Modifier.padding(start = 8.dp),
                style = themeTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                ),
            )
        }
    }
}

/**
 * 错题列表头部
 */
@Composable
fun ListItemHeader(categoryType: CategoryType) {
    // The header's top part and an 8dp strip stack vertically. The strip shows the page-background
    // bar whose side inset matches the data rows below.
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        // The content is laid out in the 48dp below a 14dp top gap, and BottomStart places every
        // child against the bottom edge.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp))
                .padding(top = 14.dp)
                .fillMaxWidth()
                .height(48.dp),
            contentAlignment = Alignment.BottomStart
        ) {
            // A 15dp surface-coloured strip along the bottom, painted before the header image so
            // the image draws over it.
            Box(
                modifier = Modifier
                    .background(ColorSurface)
                    .fillMaxWidth()
                    .height(15.dp)
            )

            // The header artwork is stretched to fill the whole 48dp box.
            Image(
                painter = painterResource(R.mipmap.practices_mipmap_lower_b),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )

            // The column labels are placed by fixed start offsets of 19, 149 and 253dp rather than
            // by weights, and each sits 15dp above the bottom.
            Row(
                modifier = Modifier.padding(start = 19.dp, bottom = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The first column's label is worded differently for math than for every other
                // subject.
                Text(
                    if (categoryType == CategoryType.MATH) R.string.err_book_header_feature_math.getString() else R.string.err_book_header_feature.getString(),
                    style = themeTextStyle(
                        color = ColorTextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )

                // The same small 7 by 4.5dp icon follows each of the three labels, 6dp to the
                // right of the text.
                Image(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .width(7.dp)
                        .height(4.5.dp),
                    painter = painterResource(R.mipmap.practices_mipmap_lower_e),
                    contentDescription = null
                )
            }

            // The second label is placed at a fixed 149dp from the start.
            Row(
                modifier = Modifier.padding(start = 149.dp, bottom = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Label for the count column, whose values the data rows print with the 次 suffix.
                Text(
                    R.string.err_book_header_count.getString(),
                    style = themeTextStyle(
                        color = ColorTextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )

                // Same icon as after the first label, with the same size and spacing.
                Image(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .width(7.dp)
                        .height(4.5.dp),
                    painter = painterResource(R.mipmap.practices_mipmap_lower_e),
                    contentDescription = null
                )
            }

            // The third label, at 253dp, heads the column that shows the percentage.
            Row(
                modifier = Modifier.padding(start = 253.dp, bottom = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Label for the rate column, whose values the data rows show as whole percents.
                Text(
                    R.string.err_book_header_rate.getString(),
                    style = themeTextStyle(
                        color = ColorTextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )

                // Same trailing icon as on the other two labels.
                Image(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .width(7.dp)
                        .height(4.5.dp),
                    painter = painterResource(R.mipmap.practices_mipmap_lower_e),
                    contentDescription = null
                )
            }
        }

        // Padding is applied after the background, so the surface colour spans the full width
        // while the inner bar is inset 10dp on each side. That is the same inset ListItemData
        // uses, so the bar lines up with the rows.
        Box(
            modifier = Modifier
                .background(ColorSurface)
                .fillMaxWidth()
                .height(8.dp)
                .padding(horizontal = 10.dp)
        ) {
            // An empty Text is used only as a shape: a rounded page-background bar filling the 8dp
            // strip.
            Text(
                text = "",
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(ColorPageBackground)
                    .fillMaxSize()
            )
        }
    }
}

/**
 * 错题列表项
 */
@Composable
fun ListItemData(
    item: HighRateErrItemBean
) {
    // The outer box paints the surface colour edge to edge. Its 10dp padding insets the
    // page-background row, which leaves a surface-coloured border on both sides of every data row.
    Box(
        modifier = Modifier
            .background(ColorSurface)
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
    ) {
        // The feature, count and rate cells each get weight(1f), so they split the row width into
        // equal thirds. Count and rate are centred within their thirds.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ColorPageBackground)
                .padding(horizontal = 10.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null feature shows as empty text, but the cell still takes its third of the width.
            Text(
                text = item.feature ?: "",
                modifier = Modifier
                    .weight(1f),
                style = themeTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            )
            // The raw mistake count is followed by the 次 suffix, for example 3 becomes 3次.
            Text(
                text = "${item.mistakeCount}次",
                modifier = Modifier
                    .weight(1f)
                    .wrapContentSize(Alignment.Center),
                style = themeTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            )
            // The rate is a fraction that goes through its decimal text into BigDecimal and is
            // shifted two places, and toInt drops the remaining fraction. For example, 0.456
            // becomes "0.456", then 45.6, then 45. Using the text keeps the digits as printed, so
            // "0.29" gives exactly 29. Text that is not a number throws NumberFormatException.
            val percent = item.mistakeRate.toString().toBigDecimal().movePointRight(2).toInt()
            // The truncated whole number is shown with a percent sign, so a rate of 0.456 displays
            // as 45%.
            Text(
                text = "$percent%",
                modifier = Modifier
                    .weight(1f)
                    .wrapContentSize(Alignment.Center),
                style = themeTextStyle(
                    color = ColorTextPrimary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            )
        }
    }
}

/**
 * 错题列表底部
 */
@Composable
fun ListItemFooter() {
    // The 20dp bottom padding sits outside the clip and spaces the card from whatever follows.
    // Only the bottom corners are rounded, which closes the card opened by the header's top
    // corners.
    Box(
        modifier = Modifier
            .padding(bottom = 20.dp)
            .clip(RoundedCornerShape(0.dp, 0.dp, 16.dp, 16.dp))
            .background(ColorSurface)
            .fillMaxWidth()
            .height(18.dp)
            .padding(horizontal = 10.dp)
    ) {
        // A rounded 8dp page-background bar at the top of the footer, inside its 10dp side inset.
        // It continues the inset data rows into the footer's curved bottom edge.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .fillMaxWidth()
                .height(8.dp)
                .background(ColorPageBackground)
        )
    }
}
