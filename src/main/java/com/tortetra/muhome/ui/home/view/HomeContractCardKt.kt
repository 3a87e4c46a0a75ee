/*
 * Renders a fixed 343×145 home card whose tip line and action label switch on whether the view
 * model's contract count is above zero. The background image is cropped to fill the box, and both
 * texts are centred in it, then moved by their padding. Tapping the action label goes through the
 * user provider's doAfterLogin before the contract web page is opened by navigation.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString2
import com.tortetra.muhome.R
import com.tortetra.muhome.ui.home.vm.HomeViewModel
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getRoundedFontFamily
import com.tortetra.ui.theme.textPrimaryColor

/** 首页签约卡片 */
@Composable
fun HomeContractCard(modifier: Modifier = Modifier,viewModel:HomeViewModel) {
    Box(modifier = modifier
        .width(343.dp)
        .height(145.dp),contentAlignment= Alignment.Center
        ) {
        // ContentScale.Crop keeps the image's aspect ratio and cuts off any overflow, so the card
        // never shows empty edges.
        Image(painter = painterResource(R.mipmap.home_contract_card_bg), contentDescription = "", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        val tipText = buildAnnotatedString {
            // When the count is zero or below, the plain empty-state string is shown and no
            // highlighting is applied.
            if (viewModel.contractCount.value>0){
                append(getString2(R.string.home_contract_count_tip,viewModel.contractCount.value))
                // The highlight runs from index 5 to the exclusive end 7 plus the count's digit
                // count. For a count of 12 that end is 9, so characters 5 to 8 are styled. The
                // span only lines up if the formatted resource string puts the number at that
                // spot.
                addStyle(
                    SpanStyle(
                        color = Color(0xFFFF8D53),
                        fontFamily = getRoundedFontFamily(),
                        fontWeight = FontWeight.Bold,
                    ),
                    5,
                    7+viewModel.contractCount.value.toString().length
                )
            }else{
                append(getString2(R.string.home_contract_empty_tip))
            }

        }
        // Bottom padding of 29dp lifts the centred tip above the card's middle, and the start
        // padding of 18dp moves it right.
        Text(text = tipText, modifier = Modifier
            .padding(start = 18.dp, top = 0.dp, end = 0.dp, bottom = 29.dp)
        , style = customTextStyle(color = textPrimaryColor, fontSize = 18.sp, lineHeight = 18.sp))
        // 264dp of start padding plus the 79dp width equals the card's 343dp, so the pill sits
        // flush with the right edge. Only its left corners are rounded. The clickable comes after
        // the inner padding, so taps register only inside the padded area.
        Text(text = if (viewModel.contractCount.value>0) getString2(R.string.home_contract_count_action) else getString2(R.string.home_contract_empty_action),
            modifier = Modifier
                .padding(start = 264.dp, top = 0.dp, end = 0.dp, bottom = 26.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 20.dp,
                        topEnd = 0.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 20.dp
                    )
                )
                .background(color = Color(0xFF6F7183))
                .width(79.dp)
                .height(25.dp)
                .padding(start = 13.dp, top = 4.dp, end = 0.dp, bottom = 0.dp)
                .clickableNoRipple { onContractCardClick() }, style = customTextStyle(color = Color(0xFFF9F8FC), fontSize = 11.sp, lineHeight = 22.sp))

    }
}

/** 点击签约卡片 */
private fun onContractCardClick() {
    // Opening the page is handed to doAfterLogin as a callback, so whether and when it runs
    // depends on that call.
    Interfaces.userProvider.doAfterLogin { openContractWebPage() }
}

/** 打开合同签署页面 */
fun openContractWebPage() {
    // The route name and the argument keys must match what that destination reads.
    ZNavigator.navigateWithArguments(
        "local_webView_Page",
        mapOf(
            "webContentType" to LocalWebContentType.WebTypeContract,
            "params" to LocalWebPageParams(showStatusBar = false)
        )
    )
}
