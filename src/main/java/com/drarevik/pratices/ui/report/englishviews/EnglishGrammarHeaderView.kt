/*
 * Draws the top cap of a grammar group card: a box with only its top corners rounded, holding a
 * label row with the group title, error count, total count and a toggle. Missing values on the
 * item fall back to an empty title and zero counts. Toggle events go straight to the caller's
 * onClick with the expanded flag and the title.
 */
package com.drarevik.pratices.ui.report.englishviews

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.drarevik.pratices.ui.report.ReportListItem
import com.tortetra.base.getSpacingSize

@Composable
fun drawHeaderCard(
    item: ReportListItem,
    onClick: (until: Boolean, title: String) -> Unit,
) {
    // The first padding (spacing size on the sides, 20 dp on top) sits outside the clip and fill,
    // so it acts as a margin; the second padding after background insets the label inside the
    // colored area.
    Box(
        modifier =
            Modifier
                .padding(start = getSpacingSize(), top = 20.dp, end = getSpacingSize())
                .clip(
                    RoundedCornerShape(
                        topStart = 10.dp,
                        topEnd = 10.dp,
                        bottomStart = 0.dp,
                        bottomEnd = 0.dp,
                    ),
                )
                .fillMaxWidth()
                .background(Color(0xFFF0EFFF))
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The tag is the raw, possibly null titleStr; onToggle turns a null tag into an empty
        // string, so onClick never receives null.
        EnglishLabelView(
            modifier = Modifier.fillMaxWidth(),
            title = item.titleStr ?: "",
            count = item.errCount ?: 0,
            total = item.totalCount ?: 0,
            textSize = 14,
            tag = item.titleStr,
            showToggle = true,
            onToggle = { expanded, tag -> onClick(expanded, tag.orEmpty()) },
        )
    }
}
