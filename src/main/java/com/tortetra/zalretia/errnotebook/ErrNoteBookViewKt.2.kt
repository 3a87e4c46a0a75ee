package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_bg
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_day_errors
import zalretia.shareui.generated.resources.share_ui_err_book_practice_detail
import zalretia.shareui.generated.resources.share_ui_lesson
import zalretia.shareui.generated.resources.share_ui_no_data

/**
 * Top card of the day view. It stacks an optional lesson selector, an optional failure notice and,
 * when there are no mistakes, an empty placeholder. Its corner and padding shape depend on whether
 * a list follows.
 */
@Composable
private fun ErrNoteBookTodayBar(controller: ShareUiErrNotebookController) {
    val hasMistakes = controller.hasSelectedDateMistakes
    val isMathCategory = controller.category == ShareUiErrNotebookCategory.Math
    // Bottom corners are square when the mistake list follows directly below the bar
    val barShape = RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomEnd = if (hasMistakes) 0.dp else 16.dp,
        bottomStart = if (hasMistakes) 0.dp else 16.dp
    )
    // Math bars with mistakes use a 10dp bottom padding instead of 16dp. Every other combination
    // keeps 16dp on all sides.
    val barModifier = Modifier
        .clip(barShape)
        .fillMaxWidth()
        .background(Color.White)
        .padding(
            start = 16.dp,
            top = 16.dp,
            end = 16.dp,
            bottom = if (isMathCategory && hasMistakes) 10.dp else 16.dp
        )

    Column(
        modifier = barModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Math never shows the lesson selector. Other categories show it only when there is at
        // least one lesson option.
        if (!isMathCategory && controller.lessonOptions.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = stringResource(Res.string.share_ui_lesson),
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 12.sp,
                        color = color_333,
                        lineHeight = 17.sp
                    )
                )
                // The dropdown gets the row's remaining width through weight(1f), after the label
                // and the 8dp gap. The weight only resolves inside this Row.
                Modifier
                    .padding(start = 8.dp)
                    .height(32.dp)
                    .weight(1f)
                    .let { selectorModifier ->
                        ShareUiDropdown(
                            controller = controller,
                            modifier = selectorModifier,
                            selectedKey = controller.selectedLessonKey(),
                            options = controller.lessonOptions,
                            color = color_bg,
                            onSelected = { option ->
                                controller.onLessonSelected(option.key)
                            }
                        )
                    }
            }
        }
        // This notice is a fixed literal rather than a string resource, so it is not localized
        // like the other texts.
        if (controller.isSelectionRequestFailed) {
            Text(
                text = "筛选结果加载失败，已恢复到上一次成功条件",
                style = errNotebookTextStyle(
                    controller = controller,
                    fontSize = 12.sp,
                    color = Color(0xFFE9695A),
                    lineHeight = 17.sp
                ),
                modifier = Modifier.padding(top = 10.dp)
            )
        }
        // This 80dp placeholder pairs with the rounded bottom corners above, so an empty day still
        // renders as a closed card.
        if (hasMistakes.not()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(Res.string.share_ui_no_data),
                    style = errNotebookTextStyle(
                        controller = controller,
                        fontSize = 18.sp,
                        color = color_333
                    )
                )
            }
        }
    }
}

/**
 * Header above the bar, with a title, a practice detail link and a scrollable row of textbook
 * chips.
 */
@Composable
private fun ErrNoteBookTodayHeader(controller: ShareUiErrNotebookController) {
    Column(
        modifier = Modifier
            .padding(top = 16.dp, bottom = 12.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(
                modifier = Modifier
                    .clip(RoundedCornerShape(2.dp))
                    .width(4.dp)
                    .height(16.dp)
                    .background(Color(0xFF9991F2))
            )
            Text(
                text = stringResource(Res.string.share_ui_err_book_day_errors),
                style = errNotebookTextStyle(
                    controller = controller,
                    fontSize = 16.sp,
                    color = Color.Black,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.padding(start = 8.dp)
            )
            // The weighted spacer pushes the practice detail link to the end of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = stringResource(Res.string.share_ui_err_book_practice_detail),
                style = errNotebookTextStyle(
                    controller = controller,
                    fontSize = 14.sp,
                    color = color_333,
                    lineHeight = 20.sp
                ),
                modifier = Modifier.clickableNoRipple {
                    controller.onPracticeDetailClick()
                }
            )
        }
        LazyRow(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keys come from option.key, so they must be unique within textbookOptions. LazyRow
            // rejects duplicate keys at runtime.
            items(
                items = controller.textbookOptions,
                key = { it.key }
            ) { option ->
                val isChecked = option.key == controller.selectedTextbookKey
                // The chip is highlighted only when its key equals selectedTextbookKey. With
                // unique keys, at most one chip is highlighted, and none if the selection matches
                // no option.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (isChecked) Color(0xFFF2FAFF) else Color.White)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .clickableNoRipple {
                            // Selection goes through the controller; the highlight changes only
                            // once selectedTextbookKey is updated.
                            controller.onTextbookSelected(option.key)
                        }
                ) {
                    Text(
                        text = option.text,
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            color = color_333,
                            lineHeight = 17.sp
                        )
                    )
                }
            }
        }
    }
}
