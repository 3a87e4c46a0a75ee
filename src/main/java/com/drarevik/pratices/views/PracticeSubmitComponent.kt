/*
 * Lays out a padded row with a plain text button pushed to the left edge and a filled, rounded
 * text button pushed to the right edge, and passes taps on each to its own callback.
 */
package com.drarevik.pratices.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.getAppTheme

/**
 * Both callbacks default to empty lambdas, so a caller that leaves one out gets a button that does
 * nothing when tapped.
 */
@Composable
fun PracticeSubmitComponent(
    modifier: Modifier = Modifier,
    onNextClick: () -> Unit = {},
    onSubmitClick: () -> Unit = {},
) {
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "下一题",
            modifier = Modifier
                .border(1.dp, Color.Transparent, RoundedCornerShape(6.dp))
                .padding(vertical = 8.dp, horizontal = 20.dp)
                .clickableNoRipple { onNextClick() }
        )
        // The start padding comes before clip and background, so the 16dp gap stays uncolored. The
        // inner padding comes after them, so it sits inside the colored rounded rectangle around
        // the text.
        Text(
            text = "提交",
            modifier = Modifier.padding(start = 16.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(getAppTheme().buttonColor)
                .padding(vertical = 8.dp, horizontal = 20.dp)
                .clickableNoRipple { onSubmitClick() }

        )
    }
}
