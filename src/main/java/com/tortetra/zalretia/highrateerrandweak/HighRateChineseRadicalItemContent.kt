/*
 * Draws one grid cell for a radical item. The element at the index is cast, and the first
 * non-blank entry of answers and of kidAnswers each becomes an image URL. The two images sit side
 * by side, each above a fixed label, inside an 84dp rounded box with a mistake-count badge in its
 * top-right corner. The controller goes to both the badge and highRateTextStyle, so all text
 * follows one style.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.components.ShareUiRemoteImage
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_img_place_holder_1_1
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong

/**
 * Keeps the untyped item list and the style controller so the grid can call Content once per
 * index.
 */
class HighRateChineseRadicalItemContent(
    private val items: List<*>,
    private val controller: HighRateMistakeStyle,
) {

    @Composable
    fun Content(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if the element is not a HighRateChineseRadicalDisplayItem.
        val item = items[index] as HighRateChineseRadicalDisplayItem
        // Takes the first non-blank entry, or an empty string when the list is empty or all blank;
        // e.g. [" ", "a.png", "b.png"] gives "a.png".
        val answer = item.answers.filter { it.isNotBlank() }.firstOrNull().orEmpty()
        // Same selection over kidAnswers; the lists are filtered independently, so the two picks
        // may come from different positions.
        val kidAnswer = item.kidAnswers.filter { it.isNotBlank() }.firstOrNull().orEmpty()
        // Clip precedes background so the fill is cut to the 8dp corners; the fixed 84dp height
        // gives every cell the same height.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxWidth()
                .height(84.dp)
                .background(color_bg),
            contentAlignment = Alignment.Center,
        ) {
            // Drawn first and pinned top-right, so the centered Row that follows draws over it
            // wherever the two overlap.
            HighRateMistakeCountBadge(
                style = controller,
                count = item.mistakeCount,
                modifier = Modifier.align(Alignment.TopEnd)
            )
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left column for answer; its 40dp width matches the image, so the label's
                // fillMaxWidth spans exactly the image.
                Column(
                    modifier = Modifier.width(40.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Crop scaling fills the 40dp square; the placeholder painter is resolved here
                    // and handed to ShareUiRemoteImage.
                    ShareUiRemoteImage(
                        url = answer,
                        contentDescription = "",
                        modifier = Modifier.size(40.dp),
                        contentScale = ContentScale.Crop,
                        placeholder = painterResource(Res.drawable.share_ui_img_place_holder_1_1)
                    )
                    // Padding before clip keeps the 5dp gap outside the 3dp rounded shape;
                    // wrapContentSize after background centers the text in the 21dp bar.
                    Text(
                        text = stringResource(Res_2.string.share_ui_right),
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .fillMaxWidth()
                            .height(21.dp)
                            .background(Color(0x4D46D830))
                            .wrapContentSize(Alignment.Center),
                        style = highRateTextStyle(
                            style = controller,
                            fontSize = 11.sp,
                            color = color_111,
                            lineHeight = 16.sp
                        ),
                    )
                }
                // Padding precedes width, so this column measures 28 + 40 = 68dp and the row
                // totals 40 + 68 = 108dp.
                Column(
                    modifier = Modifier
                        .padding(start = 28.dp)
                        .width(40.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Same image setup as the left column, loading kidAnswer instead.
                    ShareUiRemoteImage(
                        url = kidAnswer,
                        contentDescription = "",
                        modifier = Modifier.size(40.dp),
                        contentScale = ContentScale.Crop,
                        placeholder = painterResource(Res.drawable.share_ui_img_place_holder_1_1)
                    )
                    // Same label layout as the left one, with the share_ui_wrong string and a
                    // different background color.
                    Text(
                        text = stringResource(Res_2.string.share_ui_wrong),
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .fillMaxWidth()
                            .height(21.dp)
                            .background(Color(0x4DFF3838))
                            .wrapContentSize(Alignment.Center),
                        style = highRateTextStyle(
                            style = controller,
                            fontSize = 11.sp,
                            color = color_111,
                            lineHeight = 16.sp
                        ),
                    )
                }
            }
        }
    }
}
