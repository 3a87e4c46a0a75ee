/*
 * Builds a confirmation-style Compose dialog: a bold centred message above two side-by-side
 * buttons, one outlined and one filled with the theme's primary colour. TipDialog keeps a
 * remembered visibility flag and returns a DialogController whose two lambdas set that flag to
 * true or false; the caller uses it to open the dialog. While the flag is true, a Compose Dialog
 * hosts TipDialogBody, which wraps each button action so the dialog hides itself before the
 * caller's action runs. TipsDialogUI is public and draws only the card, with no visibility
 * handling of its own.
 */
package com.tortetra.ui.dialog

import Res.R
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

/**
 * yesText becomes the label of the filled button and positiveText the label of the outlined one.
 * positiveAction is wired to the outlined button and negativeAction to the filled one. Both
 * actions default to no-ops, so a tap does nothing unless the caller passes an action.
 */
@Composable
fun TipsDialogUI(
    text: String,
    yesText: String,
    positiveText: String = getString(R.string.no),
    positiveAction: () -> Unit = {},
    negativeAction: () -> Unit = {}
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        shape = RoundedCornerShape(12),
        color = getAppTheme().background,
        contentColor = Color.Unspecified,
    ) {
        // The argument order differs from the parameter list here: yesText goes last, where
        // TipsDialogContent receives it as negativeText.
        TipsDialogContent(text, positiveText, positiveAction, negativeAction, yesText)
    }
}

@Composable
private fun TipsDialogContent(
    text: String,
    positiveText: String,
    positiveAction: () -> Unit,
    negativeAction: () -> Unit,
    negativeText: String
) {
    Column(
        modifier = Modifier.padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally),
            style = customTextStyle(
                getAppTheme().textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
        Spacer(modifier = Modifier.height(24.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The outlined button is only shown when it has a label
            if (positiveText.isNotEmpty()) {
                Surface(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .weight(1f)
                        .clickableNoRipple {
                            positiveAction()
                        }
                        .border(
                            1.dp,
                            getAppTheme().border,
                            shape = RoundedCornerShape(8.dp)
                        ),
                    color = Color.Unspecified
                ) {
                    PositiveButtonLabel(positiveText)
                }
            }
            // This spacer stays even when the outlined button is skipped, so the filled button
            // then starts 12dp in from the left edge of the row.
            Spacer(modifier = Modifier.width(12.dp))
            // Both buttons use weight(1f), so they split the width left after the 12dp spacer
            // equally. For example, a 300dp row gives each button 144dp; with the outlined button
            // absent, the filled one takes all 288dp.
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .weight(1f)
                    .clickableNoRipple {
                        negativeAction()
                    },
                color = getAppTheme().primary
            ) {
                NegativeButtonLabel(negativeText)
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * The two labels differ only in style: secondary text at 16sp on the outlined button, and
 * on-primary text at 14sp on the filled one. A material3 Surface passes its minimum size down to
 * its content, so this Row spans the button and the Center arrangement centres the label.
 */
@Composable
private fun PositiveButtonLabel(positiveText: String) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = positiveText,
            modifier = Modifier.padding(vertical = 10.dp),
            style = customTextStyle(
                getAppTheme().textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

@Composable
private fun NegativeButtonLabel(negativeText: String) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = negativeText,
            modifier = Modifier.padding(vertical = 10.dp),
            style = customTextStyle(
                getAppTheme().textOnPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

@Composable
fun TipDialog(
    text: String = "",
    properties: DialogProperties = DialogProperties(),
    positiveText: String = getString(R.string.no),
    negativeText: String = getString(R.string.yes),
    positiveAction: () -> Unit = {},
    negativeAction: () -> Unit = {}
): DialogController {
    // remember keeps the flag across recompositions. It starts false, so nothing is shown until
    // the controller's first lambda runs.
    var visible by remember { mutableStateOf(false) }
    // A new controller is built on every recomposition, but its lambdas write to the same
    // remembered state, so an instance returned earlier still works.
    val controller = DialogController({ visible = true }, { visible = false })

    if (visible) {
        // onDismissRequest fires on a back press or an outside tap, as far as properties allow. It
        // only clears the flag and calls neither action.
        Dialog(
            onDismissRequest = { visible = false },
            properties = properties
        ) {
            // negativeText is passed before positiveText, so it lands in TipsDialogUI's yesText
            // slot and labels the filled button.
            TipDialogBody(text, negativeText, positiveText, controller, positiveAction, negativeAction)
        }
    }
    return controller
}

@Composable
private fun TipDialogBody(
    text: String,
    negativeText: String,
    positiveText: String,
    controller: DialogController,
    positiveAction: () -> Unit,
    negativeAction: () -> Unit
) {
    TipsDialogUI(
        text,
        negativeText,
        positiveText,
        {
            // Hiding comes first. If positiveAction calls the controller's show lambda again, that
            // later write wins and the dialog stays open.
            controller.onDismiss()
            positiveAction()
        },
        {
            // The same order as the outlined button: hide first, then run the caller's action.
            controller.onDismiss()
            negativeAction()
        },
    )
}
