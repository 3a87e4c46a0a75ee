package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.views.ShareUiNetErrorView
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_no_data
import zalretia.shareui.generated.resources.share_ui_plan_detail_loading

@Composable
fun PracticeRecordDetailView(
    controller: ShareUiPracticeRecordDetailController,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    // The rows are rebuilt on each recomposition. The summary row comes first, and only when a
    // summary exists.
    val rows = buildList {
        controller.summary?.let { add(PracticeRecordDetailRow.Summary) }
        addAll(controller.displaySections.map { PracticeRecordDetailRow.Section(it) })
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // Declared before the Column so the gradient is drawn behind the top bar and the list.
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
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // The list is not composed when empty, which leaves the Box free for the centred
                // state views below.
                if (rows.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        items(
                            rows,
                            // The summary row has a fixed key, each section row uses its section key
                            key = { row ->
                                when (row) {
                                    // LazyColumn keys must be unique, so section keys must differ
                                    // from each other and from "summary".
                                    PracticeRecordDetailRow.Summary -> "summary"
                                    is PracticeRecordDetailRow.Section -> row.section.key
                                }
                            }
                        ) { row ->
                            when (row) {
                                PracticeRecordDetailRow.Summary -> PracticeRecordDetailSummaryCard(controller)
                                is PracticeRecordDetailRow.Section ->
                                    PracticeRecordDetailSectionContent(row.section, controller)
                            }
                        }
                    }
                }

                when {
                    // The states are checked in the order loading, failure, then empty. Each
                    // applies only while there are no rows, so already loaded content stays
                    // visible during a reload or after a failed one.
                    controller.isInitialLoading && rows.isEmpty() -> {
                        PracticeRecordDetailStateText(
                            controller,
                            stringResource(Res.string.share_ui_plan_detail_loading),
                            Modifier.align(Alignment.Center)
                        )
                    }

                    controller.isInitialLoadFailed && rows.isEmpty() -> {
                        // Retrying calls the same initial request.
                        ShareUiNetErrorView(
                            controller::requestInitialData,
                            Modifier
                                .align(Alignment.Center)
                                .fillMaxSize(),
                            controller.resolvedFontFamily
                        )
                    }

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
 * Converts to an H时M分S秒 string. Milliseconds are truncated to whole seconds and negative input
 * clamps to 0, giving "0秒". For example, 3725000 ms gives 1时2分5秒, and 65000 ms gives 1分5秒.
 */
private fun formatDuration(durationMillis: Long): AnnotatedString {
    val totalSeconds = (durationMillis / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    val text = buildString {
        if (hours > 0) append("${hours}时")
        // Minutes are also written when they are zero but hours are present, so 3605000 ms gives
        // 1时0分5秒 rather than 1时5秒.
        if (minutes > 0 || hours > 0) append("${minutes}分")
        append("${seconds}秒")
    }
    return buildAnnotatedString {
        append(text)
        // Render each unit character smaller and in the secondary text colour
        listOf("时", "分", "秒").forEach { unit ->
            var startIndex = text.indexOf(unit)
            // Styles every occurrence of the unit, not just the first. Starting the next search at
            // startIndex + 1 ensures the loop ends.
            while (startIndex >= 0) {
                addStyle(
                    style = SpanStyle(color = color_111, fontSize = 12.sp),
                    start = startIndex,
                    end = startIndex + 1
                )
                startIndex = text.indexOf(unit, startIndex + 1)
            }
        }
    }
}
@Composable
private fun practiceRecordDetailTextStyle(
    controller: ShareUiPracticeRecordDetailController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight? = null,
    family: FontFamily? = null,
    useDefaultFamily: Boolean = false
): TextStyle {
    // Precedence is an explicit family first, then FontFamily.Default if requested, otherwise the
    // controller's font.
    val resolvedFamily = family ?: if (useDefaultFamily) FontFamily.Default else controller.resolvedFontFamily
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = weight,
        fontFamily = resolvedFamily
    )
}
