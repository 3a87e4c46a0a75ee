/*
 * Draws the "today's errors" card header. The header has a title row, a row with a unit dropdown,
 * and an empty-state message when the item has no data. The dropdown shows the selection that the
 * view model holds. When the user picks a unit, the dropdown passes that option's unitId to the
 * view model's onLessonSelected. That call feeds the next recomposition, so the dropdown never
 * tracks a selection of its own. Whether the item has data decides two things: the card's
 * bottom-corner shape and whether the empty message appears.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItem
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookViewModelBak
import com.drarevik.pratices.ui.tools.errbook.backup.UnitDropDown
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.customClickable
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.theme.colorCardBackground
import com.tortetra.ui.theme.colorDropDown
import com.tortetra.ui.theme.colorTextPrimary
import com.tortetra.ui.theme.colorTextSecondary

/**
 * Keeps no local state. Every visible choice comes from item.hasData or from view model fields
 * read during composition.
 */
@Composable
fun ErrNoteBookTodayErrBar(item: ErrNoteBookListItem, viewModel: ErrNoteBookViewModelBak) {
    // The shape is clipped before the background is drawn, so the card color follows the rounded
    // outline. The 16 dp inner padding comes after the background, so it insets the content
    // without shrinking the colored area.
    Column(
        modifier = Modifier
            // Bottom corners are square when the item has data
            .clip(
                RoundedCornerShape(
                    16.dp,
                    16.dp,
                    if (item.hasData) 0.dp else 16.dp,
                    if (item.hasData) 0.dp else 16.dp
                )
            )
            .fillMaxWidth()
            .background(color = colorCardBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.Companion.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically

        ) {
            // A rounded bar, 4 dp wide and 16 dp tall, serves as the colored marker in front of
            // the title.
            Spacer(
                modifier = Modifier.Companion
                    .clip(RoundedCornerShape(2.dp))
                    .width(4.dp)
                    .height(16.dp)
                    .background(color = Color(0xFF9991F2))
            )
            Text(
                modifier = Modifier.Companion.padding(start = 8.dp),
                text = getString(R.string.today_err_title),
                style = appTextStyle(
                    color = colorTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            // The start padding comes before clip and size. This keeps the 12 dp gap outside the
            // clipped shape, so only the 10 dp square is clipped and filled with color.
            Spacer(
                modifier = Modifier.Companion
                    .padding(start = 12.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .size(10.dp)
                    .background(color = Color(0xFFF8BDC0))
            )
            Text(
                modifier = Modifier.Companion.padding(start = 4.dp),
                text = getString(R.string.today_err_tag),
                style = appTextStyle(
                    color = Color(0xFF8C8C8C),
                    fontSize = 12.sp
                )
            )
            // This weighted spacer takes up all remaining row width, which pushes the action label
            // to the far end of the row.
            Spacer(modifier = Modifier.Companion.weight(1f))
            Text(
                modifier = Modifier.Companion.customClickable { },
                text = getString(R.string.today_err_action),
                style = appTextStyle(
                    color = colorTextSecondary,
                    fontSize = 14.sp
                )
            )
        }

        Row(
            modifier = Modifier.Companion.padding(top = 12.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically

        ) {
            Text(
                text = getString(R.string.today_err_unit_label),
                style = appTextStyle(
                    color = colorTextSecondary,
                    fontSize = 12.sp
                )
            )
            // With weight(1f), the dropdown fills whatever width is left after the label and its
            // 10 dp gap. Because selectedId reads intValue during composition, the dropdown
            // redraws after onLessonSelected changes the view model's selected id.
            UnitDropDown(
                modifier = Modifier.Companion
                    .padding(start = 10.dp)
                    .weight(1f)
                    .height(32.dp),
                selectedId = viewModel.selectedOptionId.intValue,
                options = viewModel.unitOptions,
                onDismiss = null,
                color = colorDropDown,
                onItemSelected = { viewModel.onLessonSelected(it.unitId) })
        }

        // The message box appears only when the item has no data. It is a fixed 80 dp tall and
        // centers the text. When data exists, the card ends at the dropdown row, and its bottom
        // corners are square.
        if (item.hasData.not()) {
            Box(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .height(80.dp),
                contentAlignment = Alignment.Companion.Center
            ) {
                Text(
                    text = getString(R.string.today_err_empty),
                    style = appTextStyle(color = colorTextSecondary, fontSize = 18.sp)
                )
            }

        }
    }
}
