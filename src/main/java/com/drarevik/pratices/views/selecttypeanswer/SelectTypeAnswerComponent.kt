/*
 * Lists the answer options in a column as tappable boxes and highlights the one whose position
 * equals selectedIndex. A tap stores the index in selectedIndex and then passes the option text to
 * onItemSelected. The selection lives in state the caller owns, so the caller can read or reset
 * it.
 */
package com.drarevik.pratices.views.selecttypeanswer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

@Composable
fun SelectTypeAnswerComponent(
    modifier:Modifier = Modifier,
    selectedTypeQuestionAnswerOptions: SnapshotStateList<String>,
    selectedIndex: MutableIntState,
    onItemSelected: (String) -> Unit,
) {

    Column(
        modifier = modifier
            .then(other = Modifier.padding(horizontal = 16.dp, vertical = 18.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Selection is matched by position, not by text, so two identical strings are still
        // separate options. An index of -1, or one past the end, highlights nothing. The selected
        // box is rounded, filled and has no border. The others keep square clipping, a transparent
        // background and a 1 dp black rounded border. The outer 10 dp padding spaces the boxes
        // apart, while the inner 18 dp padding lies inside the clickable area.
        selectedTypeQuestionAnswerOptions.forEachIndexed { index, option ->

            Text(
                text = option,
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .clip(RoundedCornerShape(if (selectedIndex.intValue == index) 10.dp else 0.dp))
                    .background(if (selectedIndex.intValue == index) getAppTheme().primaryText else Color.Transparent)
                    .border(
                        width = if (selectedIndex.intValue == index) 0.dp else 1.dp,
                        color = Color.Black,
                        shape = RoundedCornerShape(10.dp)
                    )
                    .clickableNoRipple {
                        // The index is stored before the callback runs, so the highlight moves
                        // even if onItemSelected does nothing. Tapping the option that is already
                        // selected writes the same index again and still calls the callback.
                        selectedIndex.intValue = index
                        onItemSelected(option)
                    }
                    .padding(vertical = 18.dp)
                    .fillMaxWidth()
                    .wrapContentSize(align = Alignment.Center),
                style = customTextStyle(
                    color = if (selectedIndex.intValue == index) Color.White else getAppTheme().secondaryText,
                    fontSize = 22.sp
                ),
            )

        }
    }
}
