/*
 * Draws a confirmation dialog inline in Compose: a translucent backdrop filling the parent, and a
 * white rounded card with a title and a row of cancel and confirm buttons. It keeps no state of
 * its own. Each tap is passed through small local helpers to the caller's nullable callbacks, and
 * the caller decides whether to hide the dialog. The card absorbs its own taps, so only taps
 * outside it reach the backdrop.
 */
package com.tortetra.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.OnPrimaryColor
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle

/**
 * The caller shows or hides the dialog by including or omitting this call. With the defaults, the
 * title is blank, the backdrop ignores taps and both buttons do nothing.
 */
@Composable
fun CommonComposeDialog(
    title: String = "",
    cancelable: Boolean = false,
    cancelText: String = "取消",
    confirmText: String = "确定",
    onCancelClick: (() -> Unit)? = null,
    onConfirmClick: (() -> Unit)? = null,
) {

    // Tapping the dimmed backdrop only cancels when the dialog is cancelable
    fun onDismissClick(cancelable: Boolean, onDismiss: (() -> Unit)?) {
        if (cancelable) {
            onDismiss?.invoke()
        }
    }

    // In the body, calls that pass one argument resolve to these local helpers, because the
    // parameters with the same names are nullable no-argument functions. A null callback is
    // skipped.
    fun onCancelClick(onCancel: (() -> Unit)?) {
        onCancel?.invoke()
    }


    fun onConfirmClick(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }


    // The clickable modifier comes before background, and fillMaxSize makes the tap area cover the
    // whole parent, so a tap anywhere outside the card reaches onDismissClick.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickableNoRipple {
                onDismissClick(cancelable, onCancelClick)
            }
            .background(
                color = Color(0x33000000)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Padding comes before the white background, so the card is inset 50 dp on each side. The
        // empty click handler consumes taps on the card; without it they would fall through to the
        // backdrop and could dismiss the dialog.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 50.dp, vertical = 0.dp)
                .background(
                    Color.White,
                    shape = RoundedCornerShape(20.dp)
                )
                .clickableNoRipple { }
        ) {
            Box(
                modifier = Modifier
                    .padding(24.dp)
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // An empty title still lays out a Text line, so the 24 dp gap below it
                    // remains.
                    Text(
                        text = "$title", modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.CenterHorizontally),
                        style = appTheme.textPrimary.customTextStyle(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // An empty cancelText hides the cancel button. Because both buttons use
                        // weight(1f), the confirm button then gets the row width minus the 12 dp
                        // spacer, instead of half of that.
                        if (cancelText.isNotEmpty()) {
                            Box(
                                modifier = Modifier
                                    .background(
                                        color = appTheme.backgroundSecondary,
                                        shape = RoundedCornerShape(6.dp)
                                    )
                                    .weight(1f)
                                    .border(
                                        width = 1.dp,
                                        color = appTheme.border,
                                        shape = RoundedCornerShape(6.dp)
                                    )
                                    .clickableNoRipple {
                                        // Unlike the backdrop, this button calls the cancel
                                        // callback whether or not the dialog is cancelable.
                                        onCancelClick(onCancelClick)
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "$cancelText", modifier = Modifier.padding(vertical = 10.dp),
                                    style = appTheme.textSecondary.customTextStyle(
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                )
                            }
                        }
                        // This gap is placed whether or not the cancel button is shown, so a lone
                        // confirm button starts 12 dp in from the left.
                        Spacer(modifier = Modifier.width(12.dp))
                        Box(
                            modifier = Modifier
                                .background(
                                    color = appTheme.primary,
                                    shape = RoundedCornerShape(6.dp)
                                )
                                .weight(1f)
                                .clickableNoRipple {
                                    // The confirm button has no border and uses the primary fill
                                    // with OnPrimaryColor text.
                                    onConfirmClick(onConfirmClick)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "$confirmText",
                                modifier = Modifier.padding(vertical = 10.dp),
                                style = OnPrimaryColor.customTextStyle(
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            )
                        }
                    }
                }
            }
        }


    }
}
