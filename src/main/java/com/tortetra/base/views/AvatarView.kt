/*
 * Draws a circular avatar loaded asynchronously with a placeholder, a ring coloured by the border
 * flag and VIP status, and a VIP badge on top. The outer Box is enlarged by the offsets, and the
 * image is padded by the same amounts, which moves the circle away from the top and end edges.
 * isFamily decides both the ring colour and the badge image.
 */
package com.tortetra.base.views

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.placeholder
import com.tortetra.common.projectbase.model.VIPStatus
import com.tortetra.common.projectbase.model.VIPType
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.defaultBorderColor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Composable
fun AvatarView(
    modifier: Modifier = Modifier,
    avatar: String,
    style: Int,
    vipStatus: VIPStatus,
    size: Int,
    badgeSize: Int,
    borderWidth: Int,
    offsetX: Int,
    offsetY: Int,
    hasBorder: Boolean = false,
    borderColor: Color,
    backgroundColor: Color,
    vipType: Int = VIPType.PERSONAL.value,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val isFamily = vipType == VIPType.FAMILY.value
    // Example: size 40, offsetX 6, offsetY 4 gives a 46 by 44 dp box. The image's 4 dp top and 6
    // dp end padding fill it exactly, leaving the 40 dp circle in the bottom-start corner. A
    // negative offsetX adds no width.
    Box(
        modifier = modifier
            .width((size + max(0, offsetX)).dp)
            .height((size + offsetY).dp),
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = ImageRequest.Builder(context = context)
                .data(avatar)
                .placeholder(
                    when (style) {
                        // Only style 1 selects the first placeholder; every other value falls back
                        // to the second.
                        1 -> R.mipmap.j
                        else -> R.mipmap.k
                    }
                )
                .crossfade(true)
                .build(),//图片请求
            contentDescription = "",
            modifier = Modifier
                    .padding(
                        top = offsetY.dp,
                        end = max(0, offsetX).dp,
                    )
                    .clip(CircleShape)
                    .size(size.dp)
                    .background(backgroundColor)
                    .border(
                        borderWidth.dp, when {
                            // The order matters: without hasBorder the default colour wins even
                            // for a VIP. A VIP with a border gets a fixed colour that depends on
                            // isFamily. Only non-VIP users with a border use borderColor.
                            !hasBorder -> defaultBorderColor()
                            vipStatus == VIPStatus.VIP -> {
                                if (isFamily) Color(0xFFFEC29E) else Color(0xFFF7D060)
                            }
                            else -> borderColor
                        }, CircleShape
                    )
                    .clickableNoRipple {
                // The click modifier comes after padding and size, so only the avatar square
                // responds, not the offset margin.
                onClick()
            },
            contentScale = ContentScale.Crop,
        )
        // The badge appears under the same conditions as the VIP ring colour: VIP status plus
        // hasBorder.
        if (vipStatus == VIPStatus.VIP && hasBorder) {
            // A negative offsetX becomes end padding here: offsetX -8 pads 8 dp. Any offsetX of
            // zero or more pads nothing, since min(0, x) is then 0.
            Image(
                modifier = Modifier
                    .padding(
                        end = abs(min(0, offsetX)).dp
                    )
                    .size(badgeSize.dp),
                painter = painterResource(
                    if (isFamily) R.mipmap.X else R.mipmap.W
                ),
                contentDescription = "",
                contentScale = ContentScale.Fit
            )
        }
    }
}
