package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.getColor_111
import com.tortetra.zalretia.base.ui.getColor_333
import com.tortetra.zalretia.base.ui.getColor_666
import com.tortetra.zalretia.base.ui.getColor_999
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_stat_duration
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_stat_total
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_stat_wrong
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_status_pending
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong

/**
 * Shows the title followed by a grey "（index/total）" counter with the index highlighted.
 */
@Composable
private fun PracticeRecordDetailSectionHeader(
    controller: ShareUiPracticeRecordDetailController,
    title: String,
    index: Int,
    total: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = practiceRecordDetailTextStyle(
                controller = controller,
                fontSize = 16.sp,
                color = getColor_333(),
                weight = FontWeight.Bold,
            ),
        )
        // The span offsets come from a second copy of the same template, so both must stay
        // identical. Start 1 skips the full-width opening bracket, which is one char. End is the
        // slash's index. For index 3 and total 10, "（3/10）" highlights chars [1, 2), which is just
        // "3".
        Text(
            text = buildAnnotatedString {
                "（$index/$total）".let { append(it) }
                // Highlight the current index between the opening bracket and the slash
                addStyle(
                    SpanStyle(
                        color = Color(0xFF60AF78),
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Default,
                    ),
                    start = 1,
                    end = "（$index/$total）".indexOf("/")
                )
            },
            modifier = Modifier.padding(start = 4.dp),
            style = practiceRecordDetailTextStyle(
                controller = controller,
                fontSize = 16.sp,
                color = getColor_999(),
            ),
        )
    }
}

@Composable
private fun PracticeRecordDetailStateText(
    controller: ShareUiPracticeRecordDetailController,
    text: String,
    modifier: Modifier = Modifier,
    color: Color = getColor_666(),
    weight: FontWeight? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        style = practiceRecordDetailTextStyle(
            controller = controller,
            fontSize = 14.sp,
            color = color,
            lineHeight = 20.sp,
            weight = weight,
        ),
    )
}

@Composable
private fun PracticeRecordDetailStatusBadge(
    controller: ShareUiPracticeRecordDetailController,
    status: Int,
    modifier: Modifier = Modifier,
) {
    // Status 1 means right and 2 means wrong. Any other value, including 0 or an unknown code,
    // falls back to the pending label. Each tint uses 0x4D alpha, about 30% opacity.
    val (text, bg) = when (status) {
        1 -> stringResource(Res.string.share_ui_right) to Color(0x4D46D830)
        2 -> stringResource(Res.string.share_ui_wrong) to Color(0x4DFF3838)
        else -> stringResource(Res.string.share_ui_practice_record_detail_status_pending) to Color(0x4DA2AEBD)
    }
    // The order of clip, background and padding matters. The tint gets rounded corners, and the
    // padding stays inside the tinted area.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .background(bg)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        style = practiceRecordDetailTextStyle(
            controller = controller,
            fontSize = 10.sp,
            color = getColor_111(),
            lineHeight = 14.sp,
            weight = FontWeight.Medium,
            emphasized = true,
        ),
    )
}

@Composable
fun PracticeRecordDetailSummaryCard(controller: ShareUiPracticeRecordDetailController, ui: PracticeRecordDetailSummaryUi) {
    // Clip comes before background so the fill is drawn with rounded corners. Reversing them would
    // paint square corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .height(80.dp)
            .fillMaxWidth()
            .background(Color(0xFFF0EFFE)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each metric takes weight 1f, so the three metrics split whatever width the fixed 1dp
        // dividers leave.
        PracticeRecordDetailSummaryMetric(
            controller = controller,
            value = buildAnnotatedString { ui.totalCount.toString().let { append(it) } },
            label = stringResource(Res.string.share_ui_practice_record_detail_stat_total),
            modifier = Modifier.weight(1f)
        )
        PracticeRecordDetailSummaryDivider()
        PracticeRecordDetailSummaryMetric(
            controller = controller,
            value = buildAnnotatedString {
                // Only the wrong count is tinted red. The total keeps the metric's default style.
                withStyle(SpanStyle(color = Color(0xFFF14848))) {
                    ui.wrongCount.toString().let { append(it) }
                }
            },
            label = stringResource(Res.string.share_ui_practice_record_detail_stat_wrong),
            modifier = Modifier.weight(1f)
        )
        PracticeRecordDetailSummaryDivider()
        PracticeRecordDetailSummaryMetric(
            controller = controller,
            value = formatDuration(ui.durationMillis),
            label = stringResource(Res.string.share_ui_practice_record_detail_stat_duration),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun PracticeRecordDetailSummaryDivider() {
    // A 1x13dp filled Spacer serves as a short vertical rule. The Row's CenterVertically centres
    // it within the 80dp card.
    Spacer(
        Modifier
            .background(Color(0xFFB7BCC7))
            .size(width = 1.dp, height = 13.dp)
    )
}
