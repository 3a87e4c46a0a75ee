/*
 * Builds a fixed, top-to-bottom hint screen for taking a photo: a title row with an icon, a
 * centered line that embeds the supplied count, a take-photo button, and an example picture at the
 * bottom. The composable keeps no state of its own. count only feeds the formatted hint string,
 * and the only thing it reports back is the onClick callback fired by the button. The caller's
 * modifier sets the outer size, and every inner block uses fixed dp sizes.
 */
package com.drarevik.pratices.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.R
import com.tortetra.base.views.common.CustomImageButton
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.subtitleColor
import com.tortetra.ui.theme.titleColor

@Composable
fun CNPracticeTakePhotoHint(
    modifier: Modifier = Modifier,
    count: Int = 0,
    onClick: () -> Unit = {},
) {

    // The white background is chained after the caller's modifier, so any padding the caller
    // passes lies outside the white area.
    Column(
        modifier = modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // The 74dp top padding is the only spacing above the title, so it alone sets how far the
        // hint starts below the top edge.
        Row(
            modifier = Modifier.padding(top = 74.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.mipmap.ic_take_photo_hint),
                contentDescription = "",
                modifier = Modifier
                    .width(36.dp)
                    .height(31.dp),
                contentScale = ContentScale.Fit,
            )

            Text(
                text = getString2(Res.R.string.take_photo_hint_title),
                modifier = Modifier.padding(start = 4.dp),
                style = customTextStyle(
                    color = titleColor(),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 40.sp
                )
            )
        }

        // count is passed as the format argument of the hint string. Padding comes before
        // fillMaxWidth, so the text box is the full width minus 98dp on each side (196dp in all),
        // and centered lines wrap inside that narrower band.
        Text(
            text = getString2(Res.R.string.take_photo_hint_count, count),
            modifier = Modifier
                .padding(horizontal = 98.dp, vertical = 10.dp)
                .fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = customTextStyle(
                color = subtitleColor(),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        )


        // weight(1f) gives this box whatever height the Column has left after the title row, count
        // line and example image are measured. That keeps the example image at the bottom and
        // places the button at the top of the remaining gap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopCenter
        ) {
            // The two images are the button's resting and pressed looks, and the lambda just
            // forwards the tap to the caller's onClick.
            CustomImageButton(
                R.mipmap.ic_take_photo_button,
                R.mipmap.ic_take_photo_button_pressed,
                modifier = Modifier.width(108.dp),
                onClick = { onClick() },
            )
        }

        // The fixed 372×297dp size with Fit scaling keeps the example picture's proportions inside
        // that box whatever the screen width.
        Image(
            painter = painterResource(R.mipmap.ic_take_photo_example),
            contentDescription = "",
            modifier = Modifier
                .width(372.dp)
                .height(297.dp),
            contentScale = ContentScale.Fit,
        )


    }
}
