/*
 * Draws a tips block: a heading row pairing a 4 by 16 dp rounded colour bar with a bold 18 sp
 * string, then the setup explanation and a cancellation explanation built from two string
 * resources, placed 20 dp below the setup explanation.
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.biz.user.R
import com.tortetra.ui.theme.customTextStyle

@Composable
private fun TipsContent() {
	Row(verticalAlignment = Alignment.CenterVertically) {
		// The clip comes before the background, so the fill gets the 4 dp rounded corners.
		Spacer(
			modifier = Modifier
				.width(4.dp)
				.height(16.dp)
				.clip(RoundedCornerShape(4.dp))
				.background(Color(0xFF9087F2))
		)
		Text(
			text = stringResource(R.string.k),
			modifier = Modifier.padding(start = 10.dp),
			style = customTextStyle(
				color = Color(0xFF0C0C0D),
				fontSize = 18.sp,
				fontWeight = FontWeight.Bold
			)
		)
	}
	// These two calls sit outside the Row, so whatever parent calls TipsContent lays them out, not
	// the Row beside the heading.
	ProgressSetupExplanation()
	ProgressCancellationExplanation(
		stringResource(R.string.n),
		stringResource(R.string.d),
		modifier = Modifier.padding(top = 20.dp),
	)
}
