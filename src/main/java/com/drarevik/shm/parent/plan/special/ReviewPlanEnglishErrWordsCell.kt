/*
 * Draws one cell of the wrong-words grid: the item's text centred in a 35 dp box, with light
 * dividers laid over the box's start and top edges. The column and row come from the index, taking
 * three items per row, so each inner line is drawn once, by the later cell, not by both
 * neighbours.
 */
package com.drarevik.shm.parent.plan.special

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.textPrimaryColor

class ReviewPlanEnglishErrWordsCell(
	private val list: List<ReviewQuestionBean>
) : @Composable (LazyGridItemScope, Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyGridItemScope, index: Int) {
		val bean = list[index]
		Box(
			modifier = Modifier
				.fillMaxWidth()
				.height(35.dp),
			contentAlignment = Alignment.Center
		) {
			// A null content shows as empty text.
			Text(
				text = bean.content ?: "",
				style = customTextStyle(
					textPrimaryColor(),
					12.sp,
					lineHeight = 17.sp
				)
			)
			// Grid lines: a vertical divider except in the first column, a horizontal one except in the first row
			if (index % 3 != 0) {
				VerticalDivider(
					modifier = Modifier
						.fillMaxHeight()
						.width(1.dp)
						.align(Alignment.CenterStart),
					thickness = 1.dp,
					color = Color(0xFFEAEAEA)
				)
			}
			// Example: index 2 gets only the vertical line, index 3 only the top line, and index 4
			// both.
			if (index >= 3) {
				Divider(
					modifier = Modifier
						.fillMaxWidth()
						.height(1.dp)
						.align(Alignment.TopCenter),
					thickness = 1.dp,
					color = Color(0xFFEAEAEA)
				)
			}
		}
	}
}
