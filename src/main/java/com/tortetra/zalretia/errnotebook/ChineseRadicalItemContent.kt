/*
 * Draws one lazy-grid tile for a Chinese radical item, taking its entry from a shared list by
 * index. invoke casts that entry to ChineseRadicalDisplayItem and picks one image URL from each of
 * its two answer lists. It shows the two images side by side, each above a small labelled strip of
 * fixed size. A tap on the tile sends the item back through the controller, which also feeds the
 * text style of both labels.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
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
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.components.ShareUiRemoteImage

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_img_place_holder_1_1
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong

/**
 * Holds the list the grid indexes into and the controller that receives taps; entries are typed
 * Any?, so invoke narrows them itself.
 */
internal class ChineseRadicalItemContent(
    private val items: List<Any?>,
    private val controller: ShareUiErrNotebookController,
) {
    /**
     * index must be within items, or the list lookup throws before anything is drawn.
     */
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Unchecked cast: a null entry or one of any other type at this index throws instead of
        // drawing a tile.
        val item = items[index] as ChineseRadicalDisplayItem
        // Takes the first non-blank URL in answers; if the list is empty or all blank, orEmpty
        // passes an empty string as the URL.
        val errImage = item.answers.firstOrNull { it.isNotBlank() }.orEmpty()
        // Same rule applied to kidAnswers; for example [" ", "b.png"] yields "b.png".
        val rightImage = item.kidAnswers.firstOrNull { it.isNotBlank() }.orEmpty()
        // clip comes first so the 8dp rounded corners also cut the background drawn later in the
        // chain; the fixed 84dp height is the space the row is centred in.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxWidth()
                .height(84.dp)
                .background(color_bg)
                .clickableNoRipple {
                    // The whole tile is the tap target, and the tapped item goes to the controller
                    // as it is.
                    controller.emitRadicalEvent(item)
                },
            contentAlignment = Alignment.Center,
        ) {
            // Each column is a 40dp image, a 5dp gap and a 21dp label, 66dp in all, so centring in
            // the 84dp tile leaves 9dp above and below.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A width of 40dp matches the image size, so the label's fillMaxWidth also comes
                // out 40dp wide.
                Column(
                    modifier = Modifier.width(40.dp),
                ) {
                    // Shows the image picked from answers; Crop fills the 40dp square and cuts off
                    // whatever falls outside its aspect ratio.
                    ShareUiRemoteImage(
                        url = errImage,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        contentScale = ContentScale.Crop,
                        placeholder = painterResource(Res.drawable.share_ui_img_place_holder_1_1),
                    )
                    // padding sits before clip so the 5dp gap stays outside the rounded label
                    // background; wrapContentSize after background centres the text inside the
                    // 21dp box.
                    Text(
                        text = stringResource(Res_2.string.share_ui_right),
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .fillMaxWidth()
                            .height(21.dp)
                            .background(Color(0x4D46D830))
                            .wrapContentSize(Alignment.Center),
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 11.sp,
                            color = color_111,
                            lineHeight = 16.sp,
                        ),
                    )
                }
                // The 28dp start padding is the gap between the columns, making the row 40 + 28 +
                // 40 = 108dp wide.
                Column(
                    modifier = Modifier
                        .padding(start = 28.dp)
                        .width(40.dp),
                ) {
                    // Shows the image picked from kidAnswers, sized and cropped the same way as
                    // the first.
                    ShareUiRemoteImage(
                        url = rightImage,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        contentScale = ContentScale.Crop,
                        placeholder = painterResource(Res.drawable.share_ui_img_place_holder_1_1),
                    )
                    // Laid out exactly like the first label; only its text resource and background
                    // colour differ.
                    Text(
                        text = stringResource(Res_2.string.share_ui_wrong),
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .fillMaxWidth()
                            .height(21.dp)
                            .background(Color(0x4DFF3838))
                            .wrapContentSize(Alignment.Center),
                        style = errNotebookTextStyle(
                            controller = controller,
                            fontSize = 11.sp,
                            color = color_111,
                            lineHeight = 16.sp,
                        ),
                    )
                }
            }
        }
    }
}
