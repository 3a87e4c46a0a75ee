/*
 * Renders a scrollable print preview that splits a question list into pages of 60 questions and
 * lays out each page at A4 proportions. The outer view measures itself once and gives every page
 * that height. Each page measures its padded box once, fits the largest A4-ratio rectangle inside
 * it, and derives a scale from the fitted width. After that it draws a header, a divider, a
 * three-column question grid, another divider and a footer, with every size multiplied by the
 * scale. Each page shows a slice of the shared list, chosen by its page index.
 */
package com.drarevik.pratices.ui.print

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.utils.PrintUtil
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.DensityUtil
import com.tortetra.ui.theme.themeColors
import com.tortetra.ui.theme.themeTextStyle

// 一页 60 道题
private const val QUESTIONS_PER_PAGE = 60

/**
 * 打印内容预览视图。
 *
 * 每页结构：
 *   页头 (40dp) → 分割线 → 题目 LazyVerticalGrid (3列) → 分割线 → 页脚 (30dp)
 *
 * scale = 页面宽度 ÷ PrintUtil 参考宽度，所有 sp/dp 尺寸均乘以 scale。
 */
@Composable
fun PracticePrintContentView(modifier: Modifier = Modifier, content: SnapshotStateList<QuestionBean>) {
    val scrollState = rememberScrollState()
    var pageHeight by remember { mutableIntStateOf(0) }
    // This is a ceiling division. For example, 130 questions give 2 + 1 = 3 pages, and an empty
    // list gives 0 pages, so nothing is drawn.
    val pageCount = content.size / QUESTIONS_PER_PAGE + if (content.size % QUESTIONS_PER_PAGE > 0) 1 else 0

    Box(modifier = modifier.background(Color.White), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .onGloballyPositioned { coordinates ->
                    // 只记录第一次测得的高度，作为每页的高度
                    if (pageHeight <= 0) {
                        // The height is converted from px to dp and kept only while pageHeight is
                        // still 0 or less, so the first positive measurement sticks. Until then,
                        // every page gets a height of 0.dp.
                        pageHeight = DensityUtil.px2dp(coordinates.size.height)
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each page index from 0 to pageCount - 1 gets its own page item, which works out its
            // own slice and scale.
            for (i in 0 until pageCount) {
                PracticePrintPageItem(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(pageHeight.dp),
                    content = content,
                    index = i
                )
            }
        }
    }
}

/**
 * 打印页容器，显示第 index 页的题目。
 */
@Composable
fun PracticePrintPageItem(modifier: Modifier = Modifier, content: SnapshotStateList<QuestionBean>, index: Int) {
    val pageSize = QUESTIONS_PER_PAGE
    val beginIndex = index * pageSize
    val endIndex = beginIndex + pageSize
    val pageList = remember(content, index) {
        // endIndex is clamped so the last page may be shorter. With 130 questions, page 2 covers
        // indices 120 until 130. The slice is recomputed only when content or index changes.
        content.subList(beginIndex, endIndex.coerceAtMost(content.size))
    }

    // A4 纸尺寸（mm），用于保持页面宽高比
    val a4Width = 210
    val a4Height = 297
    // outsidew and outsideh hold the fitted page size in dp. They stay 0 until the first usable
    // measurement.
    var outsidew by remember { mutableIntStateOf(0) }
    var outsideh by remember { mutableIntStateOf(0) }
    // scale 从 0 开始，等待 onGloballyPositioned 计算真实缩放因子
    var scale by remember { mutableFloatStateOf(0f) }
    // This flag makes the measurement commit only once. Later layout passes do not resize the page
    // or change the scale.
    var initSucceed by remember { mutableStateOf(false) }
    val pageState = remember { derivedStateOf { Triple(outsidew, outsideh, scale) } }

    Box(
        modifier = modifier
            .padding(10.dp)
            .onGloballyPositioned { coordinates ->
                if (coordinates.size.height > 0 && coordinates.size.width > 0 && !initSucceed) {
                    // 在可用区域内按 A4 宽高比取最大的页面尺寸
                    val sa = coordinates.size.width.toFloat() / coordinates.size.height
                    val sb = a4Width.toFloat() / a4Height
                    var w = DensityUtil.px2dp(coordinates.size.width)
                    var h = DensityUtil.px2dp(coordinates.size.height)

                    // Suppose the area is 400x800 dp: sa = 0.5 is less than sb ≈ 0.707, so the
                    // width stays and h = 400 / 0.707 ≈ 565. Suppose instead it is 1000x800: sa =
                    // 1.25 is greater than sb, so the height stays and w = 800 × 0.707 ≈ 565.
                    if (sa > sb) {
                        w = (h * sb).toInt()
                    } else {
                        h = (w / sb).toInt()
                    }
                    // scale = 页面宽度 ÷ PrintUtil 参考宽度
                    val newScale = w / PrintUtil.getShortSideDpValue()

                    // The size, scale and initSucceed are written only here, all together. Because
                    // of this, scale is never 0 once content is shown.
                    if (w != outsidew || h != outsideh) {
                        outsidew = w
                        outsideh = h
                        scale = newScale
                        initSucceed = true
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Nothing is drawn until the first measurement has committed, so the very first frame of
        // each page is blank.
        if (initSucceed && outsidew > 0 && outsideh > 0) {
            PracticePageContent(
                outsidew = outsidew,
                outsideh = outsideh,
                scale = scale,
                list = pageList,
                currentPage = index
            )
        }
    }
}

/**
 * 打印页内容，所有尺寸单位 = dp * scale。
 */
@Composable
private fun PracticePageContent(
    outsidew: Int,
    outsideh: Int,
    scale: Float,
    list: List<QuestionBean>,
    currentPage: Int
) {
    // The column is fixed to the fitted A4-ratio size. The header, dividers, grid and footer stack
    // from the top inside it.
    Column(
        modifier = Modifier
            .width(outsidew.dp)
            .height(outsideh.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 页头：40dp * scale
        PracticePageHeader(scale)

        // 分割线：margin-top 10dp * scale
        PracticePageDivider(scale)

        // 题目列表
        PracticeQuestionGrid(list = list, scale = scale, outsideh = outsideh)

        // 分割线
        PracticePageDivider(scale)

        // 页脚：30dp * scale
        PracticePageFooter(currentPage = currentPage, scale = scale)
    }
}

/**
 * 页头。
 * - 高度：40dp * scale
 * - 标题「数学练习」：fontSize 34sp * scale
 * - 「姓名：」：fontSize 24sp * scale，右边距 60dp * scale
 */
@Composable
private fun PracticePageHeader(scale: Float) {
    // The title fills the whole width and is centred. The name label is placed at the end by
    // CenterEnd, so the two overlap in the same box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((40 * scale).dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // 主标题
        Text(
            text = "数学练习",
            modifier = Modifier
                .fillMaxSize()
                .wrapContentSize(Alignment.Center),
            style = themeTextStyle(themeColors().primary, (34 * scale).sp)
        )
        // 姓名
        Text(
            text = "姓名：",
            modifier = Modifier.padding(end = (60 * scale).dp),
            style = themeTextStyle(themeColors().primary, (24 * scale).sp)
        )
    }
}

/**
 * 页面分割线。
 * - marginTop: 10dp * scale
 * - height: 1dp * scale（线宽同样按比例缩放）
 */
@Composable
private fun PracticePageDivider(scale: Float) {
    // The top padding is applied before the height, so each divider takes 10dp*scale of gap plus a
    // 1dp*scale line.
    Spacer(
        modifier = Modifier
            .padding(top = (10 * scale).dp)
            .fillMaxWidth()
            .height((1 * scale).dp)
            .background(themeColors().primary)
    )
}

/**
 * 页脚。
 * - 高度：30dp * scale
 * - 页码「第N页」：fontSize 24sp * scale
 * - 应用名「木鱼」：fontSize 24sp * scale，右边距 10dp * scale
 */
@Composable
private fun PracticePageFooter(currentPage: Int, scale: Float) {
    // The top padding is outside the 30dp*scale height, so the footer uses 40dp*scale of the page.
    Box(
        modifier = Modifier
            .padding(top = (10 * scale).dp)
            .fillMaxWidth()
            .height((30 * scale).dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // 页码：居中
        Text(
            text = "第${currentPage + 1}页",
            modifier = Modifier
                .fillMaxSize()
                .wrapContentSize(Alignment.Center),
            style = themeTextStyle(themeColors().primary, (24 * scale).sp)
        )
        // 应用名
        Text(
            text = "木鱼",
            modifier = Modifier.padding(end = (10 * scale).dp),
            style = themeTextStyle(themeColors().primary, (24 * scale).sp)
        )
    }
}

/**
 * 题目网格，3 列等宽，每页最多 20 行。
 */
@Composable
private fun PracticeQuestionGrid(
    list: List<QuestionBean>,
    scale: Float,
    outsideh: Int
) {
    // The vertical padding is applied before the height, so the grid uses its height plus
    // 20dp*scale. The fixed height leaves room for the header, dividers and footer.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .padding(vertical = (10 * scale).dp)
            .fillMaxWidth()
            // 题目区高度 = 页高 - 120dp * scale
            .height((outsideh - 120 * scale).dp)
    ) {
        items(
            count = list.size,
            key = { index -> list[index].pid ?: "$index" }
        ) { index ->
            // 每题高度 = 题目区高度 / 20 行
            Text(
                text = "${list[index].question} = ",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(((outsideh - 120 * scale) / 20f).dp)
                    .wrapContentSize(Alignment.Center),
                style = themeTextStyle(themeColors().primary, (28 * scale).sp)
            )
        }
    }
}
