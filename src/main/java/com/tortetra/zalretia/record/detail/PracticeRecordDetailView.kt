package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.views.ShareUiHanziGridText

@Composable
private fun PracticeRecordDetailChineseBaseSection(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailChineseBaseItemUi>
) {
    // An empty list draws nothing at all, not even the 20dp top padding.
    if (list.isEmpty()) return
    // Two columns; the grid gets a fixed height so it can sit inside a scrolling parent.
    val rowCount = (list.size + 1) / 2
    // Rows round up for an odd count, and gaps are one fewer than rows: 5 items give 3 rows, so
    // 3*68 + 2*10 = 224dp. The 10dp gap matches spacedBy(10.dp) below.
    val gridHeight = (rowCount * 68 + (rowCount - 1).coerceAtLeast(0) * 10).dp
    // User scrolling is off, so any row that does not fit in gridHeight is cut off instead of
    // being scrolled to.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .height(gridHeight),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = false,
    ) {
        items(list.size) { index ->
            val item = list[index]
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .fillMaxWidth()
                    .height(58.dp)
                    .background(Color(0xFFF6F7FB))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The title is drawn with the Hanzi font when one is resolved, and with the
                // general font otherwise.
                ShareUiHanziGridText(
                    text = item.title,
                    modifier = Modifier.width(40.dp),
                    fontFamily = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                    color = Color(0xFFC0B5F6),
                    fontWeight = FontWeight.Normal,
                    minScale = 1f,
                )
                Column(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A blank problemTag falls back to the title, so this line is never left empty
                    // by a blank tag.
                    Text(
                        text = item.problemTag.takeIf { it.isNotBlank() } ?: item.title,
                        style = controller.practiceRecordDetailTextStyle(
                            size = 12.sp,
                            color = color_111,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = item.typeLabel,
                            style = controller.practiceRecordDetailTextStyle(
                                size = 10.sp,
                                color = Color(0xFF727794),
                            ),
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color(0xFFE5E7F1))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                        )
                        // Takes all the free width, which pushes the status badge to the right
                        // edge.
                        Spacer(modifier = Modifier.weight(1f))
                        PracticeRecordDetailStatusBadge(
                            controller = controller,
                            status = item.status,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PracticeRecordDetailChineseDictationSection(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailChineseDictationItemUi>
) {
    // An empty list draws nothing at all, not even the 20dp top padding.
    if (list.isEmpty()) return
    // Two columns; the grid gets a fixed height so it can sit inside a scrolling parent.
    val rowCount = (list.size + 1) / 2
    // Same sizing with 155dp rows and 11dp gaps: 3 items give 2 rows, so 2*155 + 11 = 321dp. The
    // 11dp must match spacedBy(11.dp) below.
    val gridHeight = (rowCount * 155 + (rowCount - 1).coerceAtLeast(0) * 11).dp
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .height(gridHeight),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        userScrollEnabled = false,
    ) {
        // Passes the grid scope along so the item is built inside this grid.
        items(list.size) { index -> PracticeRecordDetailChineseDictationItem(list, controller, this, index) }
    }
}
