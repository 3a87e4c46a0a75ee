/*
 * Renders one Compose text line from string resource Kb in the app theme's text color, at 14sp
 * with a 20sp line height, using the caller's modifier.
 */
package com.drarevik.shm.parent.ui.settings.account

import Res.R
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.tortetra.common.util.getString
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

@Composable
fun titleText(modifier: Modifier){
    Text(text = getString(R.string.Kb),
         modifier = modifier,
         style = customTextStyle(
             getAppTheme().textColor,
             14.sp,
             lineHeight = 20.sp
         ),
    )
}
