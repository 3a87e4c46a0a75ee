package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_arrow_down
import zalretia.shareui.generated.resources.share_ui_ic_arrow_up

// English grammar section: each group has a header that expands or collapses its items.
@Composable
private fun PracticeRecordDetailEnglishGrammarSection(
    controller: ShareUiPracticeRecordDetailController,
    sections: List<PracticeRecordDetailGrammarSectionUi>,
) {
    // An empty list emits nothing, not even the outer Column.
    if (sections.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth()) {
        // Each section's expanded flag is saved per sectionUi.key, so it survives recomposition
        // and recreation and starts expanded. Sections sharing a key would share one flag.
        sections.forEach { sectionUi ->
            val isExpanded = androidx.compose.runtime.saveable.rememberSaveable(sectionUi.key) { mutableStateOf(true) }
            Column(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
            ) {
                // Only the top corners are rounded here. When expanded, the 10 dp spacer below
                // closes the card with rounded bottom corners. When collapsed, the header's bottom
                // edge stays square.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                        .fillMaxWidth()
                        .background(Color(0xFFF0EFFF))
                        .clickableNoRipple { isExpanded.value = !isExpanded.value }
                        .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 10.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PracticeRecordDetailSectionHeader(
                            controller = controller,
                            title = sectionUi.title,
                            correctCount = sectionUi.correctCount,
                            totalCount = sectionUi.totalCount,
                        )
                        // The weighted spacer pushes the label and arrow to the end of the row.
                        Spacer(modifier = Modifier.weight(1f))
                        // The label and the arrow icon both follow the same flag, so they always
                        // flip together.
                        Text(
                            text = if (isExpanded.value) "收起" else "展开",
                            style = practiceRecordDetailTextStyle(
                                controller = controller,
                                fontSize = 12.sp,
                                color = Color(0xE6979797)
                            ),
                        )
                        Image(
                            painter = painterResource(if (isExpanded.value) Res.drawable.share_ui_ic_arrow_up else Res.drawable.share_ui_ic_arrow_down),
                            contentDescription = null,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
                // Items are composed only while expanded, so collapsing removes them from
                // composition rather than hiding them.
                if (isExpanded.value) {
                    sectionUi.items.forEach { item ->
                        PracticeRecordDetailEnglishGrammarItem(
                            controller = controller,
                            ui = item,
                        )
                    }
                    Spacer(
                        modifier = Modifier
                            .clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                            .fillMaxWidth()
                            .height(10.dp)
                            .background(Color(0xFFF0EFFF)),
                    )
                }
            }
        }
    }
}

/**
 * A fixed-height row showing the word followed by its status badge.
 */
@Composable
private fun PracticeRecordDetailEnglishSpellingRightItem(
    controller: ShareUiPracticeRecordDetailController,
    ui: PracticeRecordDetailEnglishWordItemUi,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .height(38.dp)
            .background(Color(0xFFF6F7FB))
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The word takes the leftover width and ellipsizes on one line, so a long word never
        // pushes the badge out.
        Text(
            text = ui.word,
            style = practiceRecordDetailTextStyle(
                controller = controller,
                fontSize = 17.sp,
                color = color_111,
                weight = FontWeight.Medium,
            ),
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        PracticeRecordDetailStatusBadge(
            controller = controller,
            status = ui.status,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}
