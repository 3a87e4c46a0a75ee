/*
 * Builds the decoration box for a word input field: a padded, full-width box at least 36dp tall
 * holding the inner text field. A one-line hint is laid over it while the item's input text is
 * empty. The empty check reads the same inputText that the text change handler writes, so edits
 * there decide whether the hint shows.
 */
package com.drarevik.shm.parent.plan.daily

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.shm.parent.plan.daily.vms.DiyWordListItem
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.HintTextColor
import com.tortetra.ui.theme.customTextStyle

class ListWordsDecorator(private val item: DiyWordListItem) {
    @Composable
    fun decorateInnerTextField(innerTextField: @Composable () -> Unit) {
        Box(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 2.dp)
                .fillMaxWidth()
                .heightIn(min = 36.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Box draws its children in order, so the hint drawn next sits over the field, and
            // CenterStart places it where typed text starts.
            innerTextField()
            // Placeholder shown while the input is empty
            if (item.wordsInfo?.inputText?.value?.text.isNullOrEmpty()) {
                // A missing wordsInfo or inputText also counts as empty, so the hint shows in that
                // case too.
                Text(
                    text = Res.R.string.words_input_hint.getString2(),
                    maxLines = 1,
                    style = customTextStyle(
                        color = HintTextColor,
                        textSize = 14.sp,
                        lineHeight = 20.sp
                    )
                )
            }
        }
    }
}
