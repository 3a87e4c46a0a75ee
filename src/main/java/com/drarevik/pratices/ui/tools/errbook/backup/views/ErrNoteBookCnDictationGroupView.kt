/*
 * Renders a group of Chinese dictation mistakes. ErrNoteBookCnDictationGroupView casts the list
 * item's data, shows a title with the mistake count, then wraps one CnDictationErrView card per
 * mistake in a FlowRow. Each card draws the problem's characters in a top row of grid cells and
 * the child's answer images beneath them. It overlays an error icon on any cell whose OCR
 * character differs from the expected one. The card width, cell positions and calculateOffset all
 * assume 40dp cells with 4dp gaps, so they must change together.
 */
package com.drarevik.pratices.ui.tools.errbook.backup.views

import Res.R

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder

import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookGroupItemData
import com.drarevik.pratices.ui.tools.errbook.backup.ErrNoteBookListItem
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.CardBackground
import com.tortetra.ui.theme.ItemBackground

import kotlin.math.max

@Composable
fun CnDictationErrView(problemContent: String,kidAnswer: List<String>,ocrChar: String) {

    // Width is 40dp per cell, 9dp padding on each side and a 4dp gap between cells; for three
    // characters that is 120 + 18 + 8 = 146dp. Keyed on problemContent, so it is recomputed only
    // when the text changes.
    val width:Int = remember(problemContent) {
        40 * problemContent.length + 18 + 4 * max(0,problemContent.length -1)
    }
    // ocrChar holds comma-separated characters, matched to the problem characters by position; an
    // empty string yields one empty entry, which the later check skips.
    val ocrCharList = remember(ocrChar) {
        ocrChar.split(",")
    }
    // The 103dp height fits the character row at top 9dp and the answer row at top 55dp, each 40dp
    // tall.
    Box(modifier = Modifier
        .clip(RoundedCornerShape(11.dp))
        .width(width.dp)
        .height(103.dp)
        .background(ItemBackground)) {

        // Cell i starts at 44i + 9dp, the same spacing the width formula assumes; for i = 2 that
        // is 97dp.
        problemContent.forEachIndexed { index, c ->
            val startX = 40 * index + 9 + 4 * index
            ShareUiHanziGridText(
                character = c.toString(),
                modifier = Modifier
                    .padding(
                        start = startX.dp,
                        top = 9.dp
                    ).size(40.dp),
                borderColor = Color(0xFFC0B5F6),
                strokeWidth = 1f
            )
            // The answer image is drawn only when an entry exists at this index and is not empty;
            // a shorter kidAnswer list simply leaves later cells without an image.
            if (index < kidAnswer.size && kidAnswer[index].isNotEmpty()) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(kidAnswer[index])
                        .placeholder(R.mipmap.img_placeholder)
                        .error(R.mipmap.img_placeholder)
                        .crossfade(true)
                        .build(),
                    contentDescription = "kid answer",
                    modifier = Modifier
                        .padding(
                            start = startX.dp,
                            top = 55.dp
                        )
                        .clip(RoundedCornerShape(6.dp))
                        .size(40.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            // The icon appears only when OCR produced a character for this position and it differs
            // from the expected one.
            if (index<ocrCharList.size && ocrCharList[index].isNotEmpty() && ocrCharList[index] != c.toString()) {
                // calculateOffset gives the cell centre, 44i + 29, so subtracting half the 46dp
                // icon width centres it. For i = 2 the centre is 117 and the icon starts at 94dp.
                val offset: Float = calculateOffset(index)
                // Drawn at top 52dp over the answer image, with a high zIndex to keep it above the
                // other children in the Box.
                Image(
                    painter = painterResource(com.drarevik.pratices.R.mipmap.ic_char_error),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(
                            start = (offset - 23).dp,
                            top = 52.dp
                        ).width(46.dp).height(46.dp)
                        .zIndex(100f),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
@Composable
fun ErrNoteBookCnDictationGroupView(item: ErrNoteBookListItem) {
    // Throws ClassCastException if the item's data is not an ErrNoteBookGroupItemData; the cast is
    // redone only when item.data changes.
    val data = remember(item.data) { item.data as ErrNoteBookGroupItemData }
    // Only the last item rounds its bottom corners, so consecutive group items join into one card.
    Column(
        modifier = Modifier
            .clip(
                RoundedCornerShape(
                    0.dp,
                    0.dp,
                    if (item.isLast) 16.dp else 0.dp,
                    if (item.isLast) 16.dp else 0.dp,
                )
            )
            .fillMaxWidth()
            .background(CardBackground)
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // A null mistakeCount is shown as 0.
        ErrNoteBookGroupLabel(
            text = getString2(R.string.cn_dictation_group_title),
            count = data.group.mistakeCount ?: 0
        )
        FlowRow(
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A null mistakes list renders no cards, and null fields become empty values, so a
            // card may have no cells.
            data.group.mistakes?.forEach {
                CnDictationErrView(it.problemContent ?: "", it.kidAnswer ?: emptyList(), it.ocrChar ?: "")
            }
        }
    }
}

// Horizontal centre of the character cell at the given index
 fun calculateOffset(index: Int): Float {
    val charWidth = 40
    val charSpacing = 4
    // 29 is the 9dp left padding plus half of the 40dp cell.
    val ocrOffset = 29
    return index * (charWidth + charSpacing) + ocrOffset.toFloat()
}
