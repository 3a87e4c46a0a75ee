/*
 * Shows a day count as a row of digit images followed by a text label. PicDays gets a
 * PicDaysViewModel through PicDaysVmFactory and pushes the current value of days into it from a
 * LaunchedEffect. It then draws one image for each entry of the view model's observable digits
 * list, so a change of days first refills that list and then recomposes the row.
 */
package com.tortetra.base.views.picDays

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

@Composable
fun PicDays(modifier: Modifier, days: MutableIntState) {
    // viewModel returns the instance the current store owner already holds, so the factory's
    // starting count only matters when the view model is first created.
    val viewModel: PicDaysViewModel = viewModel(
        factory = PicDaysVmFactory(days.intValue)
    )
    // The view model outlives changes of days, so its digits are refreshed here
    LaunchedEffect(days.intValue) {
        // Negative counts are skipped because the minus sign would reach Integer.parseInt in
        // updateDigits and throw.
        if (days.intValue >= 0) {
            viewModel.updateDigits(days.intValue)
        }
    }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Reading the state list here ties the row to it; for a count of 105 this draws the images
        // for 1, 0 and 5 in that order.
        viewModel.digits.forEach { digit ->
            val resId = when (digit) {
                0 -> Res.R.mipmap.G0
                1 -> Res.R.mipmap.H0
                2 -> Res.R.mipmap.I0
                3 -> Res.R.mipmap.J0
                4 -> Res.R.mipmap.K0
                5 -> Res.R.mipmap.L0
                6 -> Res.R.mipmap.M0
                7 -> Res.R.mipmap.N0
                8 -> Res.R.mipmap.O0
                9 -> Res.R.mipmap.P0
                else -> Res.R.mipmap.G0
            }
            // Top and bottom padding differ per digit: 6 gets none on either side, while 1 gets 2
            // dp above and 2 dp below.
            val topPadding = when (digit) {
                0, 2, 3, 5, 8, 9 -> 1
                1, 4, 7 -> 2
                6 -> 0
                else -> 1
            }
            val bottomPadding = when (digit) {
                0, 1, 3, 4, 7 -> 2
                2, 5, 8, 9 -> 1
                6 -> 0
                else -> 1
            }
            AsyncImage(
                model = resId,
                contentDescription = "number",
                modifier = Modifier
                    .padding(top = topPadding.dp, end = 4.dp, bottom = bottomPadding.dp)
                    .fillMaxHeight(),
                contentScale = ContentScale.Fit,
            )
        }
        Text(
            modifier = Modifier
                .padding(start = 5.dp),
            text = getString2(Res.R.string.m4),
            style = customTextStyle(
                getAppTheme().textColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp
            )
        )
    }
}
