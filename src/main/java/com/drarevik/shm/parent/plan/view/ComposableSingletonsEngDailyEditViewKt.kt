/*
 * Holds a shared decoration lambda for a text field: a full-height box that centers an input
 * background image and places the caller's inner text field over it.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.drarevik.shm.parent.R

object ComposableSingletonsEngDailyEditViewKt {
    // Text field decoration: background image with the inner text field drawn on top
    val decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
        Box(Modifier.fillMaxHeight(), contentAlignment = Alignment.Center) {
            // A null content description keeps this decorative background out of accessibility
            // announcements.
            Image(
                painter = painterResource(R.mipmap.eng_daily_edit_input_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxHeight(),
            )
            innerTextField()
        }
    }
}
