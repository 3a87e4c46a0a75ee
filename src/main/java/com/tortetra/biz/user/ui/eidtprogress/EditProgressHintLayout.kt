/*
 * Lays out a full-screen hint page with a tinted background, a 258 dp header image, an optional
 * back button, a title, a rounded white card and a decorative image pinned to the top end. Callers
 * fill the card through content, which scrolls, and through actions, which stays fixed beneath it.
 * Box stacks its children in declaration order, so later children draw over earlier ones and the
 * top-end image overlaps the title and card.
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.biz.user.R
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.TitleColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding

/**
 * startPadding has no default and sets only the title's inset; the card always keeps its own 16 dp
 * side margins.
 */
@Composable
internal fun EditProgressHintLayout(
	title: String,
	@DrawableRes imageRes: Int,
	imageWidth: Dp,
	imageHeight: Dp,
	startPadding: Dp,
	titleTopPadding: Dp = 57.dp,
	imageEndPadding: Dp = 17.dp,
	onBack: (() -> Unit)? = null,
	actions: @Composable () -> Unit,
	content: @Composable () -> Unit,
) {
	Box(
		modifier = Modifier
			.fillMaxSize()
			.background(Color(0xFFF5F7FB))
			// Swallow taps so they don't fall through to what lies beneath
			.pointerInput(Unit) { detectTapGestures { } },
		contentAlignment = Alignment.TopStart,
	) {
		Image(
			painter = painterResource(R.mipmap.J),
			contentDescription = null,
			modifier = Modifier
				.fillMaxWidth()
				.height(258.dp),
			contentScale = ContentScale.FillBounds,
		)
		// The back button appears only when onBack is supplied; its 40 dp box gives a larger touch
		// target than the 8 by 16 dp arrow.
		if (onBack != null) {
			Box(
				modifier = Modifier
					.padding(start = 16.dp, top = 48.dp)
					.size(40.dp)
					.clickableNoRipple { onBack() },
				contentAlignment = Alignment.CenterStart,
			) {
				Image(
					painter = painterResource(R.mipmap.l),
					contentDescription = stringResource(R.string.h),
					modifier = Modifier.size(width = 8.dp, height = 16.dp),
				)
			}
		}
		Text(
			text = title,
			modifier = Modifier.padding(start = startPadding, top = titleTopPadding),
			style = customTextStyle(
				color = TitleColor,
				fontSize = 22.sp,
				fontWeight = FontWeight.Bold,
			),
		)
		// Modifier order matters here. The padding before clip and background insets the card 16
		// dp at the sides and 122 dp from the top, below the title. The final padding after
		// background spaces the content inside the white card.
		Column(
			modifier = Modifier
				.safeNavigationBarsPadding()
				.padding(start = 16.dp, top = 122.dp, end = 16.dp, bottom = 24.dp)
				.fillMaxSize()
				.clip(RoundedCornerShape(20.dp))
				.background(Color.White)
				.padding(horizontal = 16.dp, vertical = 20.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			// weight(1f) gives this scroll column the height left over after the actions box, so
			// long content scrolls while actions stay at the card's bottom.
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.weight(1f)
					.verticalScroll(rememberScrollState()),
				horizontalAlignment = Alignment.Start,
			) {
				content()
			}
			Box(
				modifier = Modifier
					.padding(top = 20.dp)
					.fillMaxWidth(),
				contentAlignment = Alignment.TopStart,
			) {
				actions()
			}
		}
		// This image is declared last so it draws on top of the card. With the default
		// imageEndPadding it sits 17 dp from the end edge and 40 dp from the top.
		Image(
			painter = painterResource(imageRes),
			contentDescription = null,
			modifier = Modifier
				.align(Alignment.TopEnd)
				.padding(top = 40.dp, end = imageEndPadding)
				.size(width = imageWidth, height = imageHeight),
			contentScale = ContentScale.FillBounds,
		)
	}
}
