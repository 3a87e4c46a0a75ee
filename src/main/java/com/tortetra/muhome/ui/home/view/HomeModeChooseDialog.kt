/*
 * Provides a full-screen dialog in which the user picks one of two modes and then starts with that
 * mode and the current subject id. Two remembered states drive it: one says whether the dialog is
 * open and one holds the chosen mode. The returned controller reads and sets the open state
 * through lambdas. The dialog composes only while that state is true, and every close path clears
 * it. The mode state sits outside the dialog, so a reopened dialog keeps the last choice.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.tortetra.common.util.getString
import com.tortetra.muhome.R
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.OptionBackgroundColor
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.SubtitleTextColor
import com.tortetra.ui.theme.LabelTextColor
import com.tortetra.ui.theme.customTextStyle

/**
 * Shows the mode-choosing dialog while the returned controller has it open.
 * [onStart] receives the selected mode (0 or 1) and the current subject id.
 */
@Composable
fun HomeModeChooseDialog(
    subjectId: MutableIntState,
    onStart: (Int, Int) -> Unit
): HomeModeChooseDialogController {
    // Remembered at function level rather than inside the dialog, so it survives recompositions
    // and stays set until one of the dismiss paths clears it.
    var showDialog by remember { mutableStateOf(false) }
    // Holds 0 or 1, the only values the two option boxes set; it starts at 0 and is never reset on
    // close.
    var selectMode by remember { mutableStateOf(0) }
    // Rebuilt on every recomposition, but each instance's lambdas capture the same remembered
    // state, so a controller kept from an earlier composition still opens, closes and reads the
    // same dialog.
    val controller = HomeModeChooseDialogController(
        isShow = { showDialog },
        onShow = { showDialog = true },
        onDismiss = {
            showDialog = false
        },
    )
    // Nothing is composed while the flag is false, so an outside click, the back key, the close
    // icon and the start button all remove the dialog just by clearing it.
    if (showDialog) {
        // Turning off the platform default width lets the content below span the full window width
        // instead of the platform's narrower default.
        Dialog(
            onDismissRequest = {
                showDialog = false
            },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false
            )
        ) {
            // A full-size outer box lets the 285dp panel sit at the top of the window instead of
            // being centered by the dialog.
            Box(modifier = Modifier.fillMaxSize()) {
                // The children use padding rather than absolute offsets, and Center alignment
                // centers each padded child, so a top padding of 66dp moves its text down by about
                // 33dp from a centered position.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(285.dp), contentAlignment = Alignment.Center
                ) {
                    // Listed first so it is drawn beneath every later child as the panel
                    // background.
                    Image(
                        painter = painterResource(R.mipmap.p),
                        contentDescription = "",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // Aligned to the top-right corner, so its padding (45dp top, 9dp end) places a
                    // 17dp tappable close icon.
                    Image(
                        painter = painterResource(R.mipmap.l),
                        contentDescription = "",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(start = 0.dp, top = 45.dp, end = 9.dp, bottom = 0.dp)
                            .size(17.dp)
                            .clickableNoRipple {
                                // Goes through the controller, so it has the same effect as a
                                // caller dismissing the dialog.
                                controller.onDismiss.invoke()
                            }

                    )
                    // Title text, shifted down by its 66dp top padding and 8dp right by its 16dp
                    // start padding inside the centered box.
                    Text(
                        text = getString(R.string.E1),
                        Modifier
                            .padding(start = 16.dp, top = 66.dp, end = 0.dp, bottom = 0.dp),
                        style = customTextStyle(
                            TitleTextColor, 17.sp, FontWeight.Bold
                        )
                    )
                    // Subtitle, placed by a larger top padding of 94dp so it sits below the title.
                    Text(
                        text = getString(R.string.H1),
                        Modifier
                            .padding(start = 16.dp, top = 94.dp, end = 0.dp, bottom = 0.dp),
                        style = customTextStyle(
                            SubtitleTextColor, 13.sp
                        )
                    )
                    // The 40dp row is inset 16dp on each side and starts 140dp down, so it sits
                    // between the texts and the start button.
                    Row(
                        Modifier
                            .fillMaxWidth(1f)
                            .padding(start = 16.dp, top = 140.dp, end = 16.dp, bottom = 0.dp)
                            .height(40.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Equal weights split the row in half; tapping anywhere in this half
                        // selects mode 0.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .weight(1f)
                                .clickableNoRipple {
                                    selectMode = 0
                                }, contentAlignment = Alignment.Center
                        ) {
                            // The selected option shows the image; the other shows an empty,
                            // bordered text box, so only one option ever looks chosen.
                            if (selectMode == 0) {
                                Image(
                                    painter = painterResource(R.mipmap.q),
                                    contentDescription = "",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                // Clipping comes before the background so the fill follows the 4dp
                                // rounded shape, and the border uses the same shape.
                                Text(
                                    text = "",
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .fillMaxSize()
                                        .background(OptionBackgroundColor)
                                        .border(
                                            1.dp, Color(0XFFEAEAEA), RoundedCornerShape(4.dp)
                                        )
                                )
                            }
                            // Declared after the image or placeholder, so the label is drawn on
                            // top of it; its 10dp top padding moves it about 5dp below center.
                            Text(
                                text = getString(R.string.F1), Modifier
                                    .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp),
                                style = customTextStyle(
                                    LabelTextColor,
                                    14.sp,
                                    FontWeight.Medium,
                                )
                            )
                        }
                        // The 18dp start padding lies inside this box's weighted half, which makes
                        // the gap between the options and leaves this option's visible area 18dp
                        // narrower than the first.
                        Box(
                            modifier = Modifier
                                .padding(start = 18.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                                .fillMaxHeight()
                                .weight(1f)
                                .clickableNoRipple {
                                    // Changing the remembered mode recomposes both boxes, which
                                    // moves the image from one option to the other.
                                    selectMode = 1
                                }, contentAlignment = Alignment.Center
                        ) {
                            // Mirrors the first option's check for mode 1.
                            if (selectMode == 1) {
                                Image(
                                    painter = painterResource(R.mipmap.q),
                                    contentDescription = "",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                // Same rounded, bordered placeholder as the first option.
                                Text(
                                    text = "",
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .fillMaxSize()
                                        .background(OptionBackgroundColor)
                                        .border(
                                            1.dp, Color(0XFFEAEAEA), RoundedCornerShape(4.dp)
                                        )
                                )
                            }
                            // Label for mode 1, placed like the first option's label.
                            Text(
                                text = getString(R.string.D1),
                                modifier = Modifier.padding(
                                    start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp
                                ),
                                style = customTextStyle(
                                    LabelTextColor,
                                    14.sp,
                                    FontWeight.Medium
                                )
                            )
                        }
                    }
                    // The start button lies 210dp down, below the options row, and its rounded
                    // 41dp shape on a 45dp height gives it pill-shaped ends.
                    Box(
                        modifier = Modifier
                            .padding(start = 16.dp, top = 210.dp, end = 16.dp, bottom = 0.dp)
                            .clip(RoundedCornerShape(41.dp))
                            .background(getAppTheme().primaryColor)
                            .fillMaxWidth()
                            .height(45.dp)
                            .clickableNoRipple {
                                // The subject id is read when the button is tapped, so a change
                                // the caller made while the dialog was open is used; the callback
                                // runs before the dialog closes.
                                onStart.invoke(selectMode, subjectId.intValue)
                                // Closing after the callback means a start always closes the
                                // dialog, whatever the callback does, as long as it returns
                                // normally.
                                controller.onDismiss.invoke()
                            }, contentAlignment = Alignment.TopCenter
                    ) {
                        // TopCenter alignment places this label at the top of the 45dp button
                        // rather than centering it vertically.
                        Text(text = getString(R.string.G1), style = customTextStyle(
                            TitleTextColor, 17.sp, FontWeight.Bold
                        ))

                    }

                }
            }
        }
    }
    // Returned on every composition, including when the dialog is closed, so callers always hold a
    // controller that can open it.
    return controller
}
