/*
 * Draws a full-screen consecutive check-in page from one SignInfo: a gradient band, a title, a
 * PicDays strip seeded with the consecutive-day count, the praise text, and a card with one
 * SignDayItem per record and a looping Lottie animation over it. The title bar back arrow and the
 * bottom button both call ZNavigator.popBackStack, so leaving the page is all either of them does.
 * The system back handler is registered disabled, so a back press is left to whatever handler sits
 * beneath it. SignDayItem is a stateless cell that reads nothing but its own SignDayInfo and
 * weekday label.
 */
package com.drarevik.pratices.ui.practicepopup

import Res.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.base.smallIconSize
import com.tortetra.base.getSpacingSize
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.picDays.PicDays
import com.tortetra.common.projectbase.model.SignDayInfo
import com.tortetra.common.projectbase.model.SignInfo
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.bodyTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.whiteColor
import com.tortetra.ui.widget.safeSystemBarsPadding

@Composable
fun PracticeContinueSignPage(signInfo: SignInfo) {
    // Shared with the middle column so its content can scroll when it is taller than the space
    // between the title bar and the button.
    val scrollState = rememberScrollState()
    // The second argument names the asset folder that holds the animation's images; composition
    // stays null until loading finishes.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("loong/data.json") ,"loong/images")
    // Remembered without a key, so a later SignInfo with a different continueDays does not reset
    // it; the state holder itself, not its value, is handed to PicDays.
    val startDays = remember { mutableIntStateOf(signInfo.continueDays) }
    // With enabled = false this callback is not invoked, and the back press falls through to the
    // next registered handler.
    BackHandler(enabled = false) {
        //返回
        onBackPressed()
    }
    // The root Box stacks the gradient band behind the page column, so the band shows through
    // above the title.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8F9))
    ){
        // This band sits outside the scrolling column, so it stays fixed while the content scrolls
        // over it, and it gets no system-bar padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(259.dp)
                .background(
                    brush = Brush.verticalGradient(listOf(
                        Color(0xFFAEA8F9),
                        Color(0xFFF5F7FB)
                    ))
                )
        )
        // Only this column is inset by safeSystemBarsPadding, which keeps the title bar and button
        // clear of the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeSystemBarsPadding(),
            verticalArrangement = Arrangement.Top
            ) {
            CommonTitleBar(
                backIcon = R.mipmap.title_bar_icon,
                backgroundColor = Color.White,
                onBackClick = {
                    //关闭当前页面
                    onTitleBackClick()
                }
            )
            // weight(1f) gives this column all height left after the title bar and the button,
            // which keeps the button pinned at the bottom.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 130dp top padding leaves part of the gradient band visible above the title.
                Text(
                    modifier = Modifier.padding(top = 130.dp),
                    text = R.string.continue_sign_title.getString2(),
                    style = customTextStyle(color = getAppTheme().titleTextColor,fontSize=24.sp,fontWeight = FontWeight.Bold,lineHeight = 30.sp)
                )
                //周天标题
                PicDays(
                    modifier = Modifier
                        .padding(start = getSpacingSize(), top = 14.dp, end = getSpacingSize())
                        .fillMaxWidth()
                        .height(70.dp),
                    days = startDays
                )
                // A null praiseText becomes an empty Text that still takes its 15dp top padding.
                Text(
                    modifier = Modifier
                        .padding(start = smallIconSize, top = 15.dp, end = smallIconSize),
                    text = signInfo.praiseText ?: "",
                    textAlign = TextAlign.Center,
                    style = customTextStyle(color = bodyTextColor,fontSize=16.sp,lineHeight = 30.sp)
                )
                // Both children are placed at TopCenter, so the animation overlaps the card. Its
                // 113dp height plus 83dp bottom padding measures 196dp, exactly this Box's height.
                Box(
                    modifier = Modifier
                        .padding(start = smallIconSize, top = 65.dp, end = smallIconSize, bottom = 14.dp)
                        .fillMaxWidth()
                        .height(196.dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // 128dp is the 35dp header plus the 93dp day row below it.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(128.dp),
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Only the top corners are rounded here and only the bottom ones on the
                        // row, so together they read as one card.
                        Box(modifier = Modifier
                            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 0.dp, bottomStart = 0.dp))
                            .fillMaxWidth()
                            .height(35.dp)
                            .background(color = Color(0xFFFD8888))
                            .padding(start = 16.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = R.string.continue_sign_card_header.getString2(),
                                style = customTextStyle(color = whiteColor,fontSize=14.sp, fontWeight = FontWeight.Bold,lineHeight = 20.sp)
                            )
                        }
                        // 周天标题栏
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(
                                    topEnd = 0.dp,
                                    topStart = 0.dp,
                                    bottomEnd = 8.dp,
                                    bottomStart = 8.dp
                                )
                                )
                                .fillMaxWidth()
                                .height(93.dp)
                                .background(color = whiteColor)
                                .padding(horizontal = 12.dp)
                        ) {
                            // Each record gets weight(1f), so cells share the width equally; with
                            // seven records each gets a seventh of the row less its 12dp side
                            // padding. records[index] is the same element as signDayInfo. With no
                            // records, the white row is still drawn empty.
                            signInfo.records.forEachIndexed { index, signDayInfo ->
                                SignDayItem(
                                    weekSimple = signInfo.records[index].week,
                                    signDayInfo = signDayInfo,
                                    modifier = Modifier
                                        .padding(horizontal = 4.dp)
                                        .weight(1f) // 周天item之间的间隔
                                )
                            }
                        }
                    }
                    // Declared after the card, so it is drawn on top of it, and it loops for as
                    // long as the page is shown.
                    LottieAnimation(
                        composition = composition,
                        modifier = Modifier
                            .padding(end = 6.dp, bottom = 83.dp)
                            .width(91.dp)
                            .height(113.dp),
                        iterations = LottieConstants.IterateForever
                    )
                }
            }
            // Placed outside the scrolling column, so it stays visible however far the content is
            // scrolled.
            CustomButton(
                modifier = Modifier
                    .padding(start = smallIconSize, bottom = 30.dp, end = smallIconSize),
                text = R.string.continue_sign_button.getString2(),
                textStyle = customTextStyle(color = whiteColor,fontSize=20.sp,fontWeight = FontWeight.Bold,lineHeight = 28.sp),
                height = 59,
                onClick = {
                    onSignButtonClick()
                }
            )
        }
    }
}

/**
 * Makes the same ZNavigator.popBackStack call as the other two handlers.
 */
private fun onBackPressed() {
    //返回键
    ZNavigator.popBackStack()
}

private fun onTitleBackClick() {
    ZNavigator.popBackStack()
}

/**
 * Pressing the sign button only leaves the page, the same way the title back arrow does.
 */
private fun onSignButtonClick(){
    ZNavigator.popBackStack()
}

/**
 * 某一天
 */
@Composable
fun SignDayItem(
    weekSimple: String,
    signDayInfo: SignDayInfo,
    modifier: Modifier = Modifier
) {
    // The caller's modifier carries the weight and padding that size this cell within the row.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        Text(
            modifier = Modifier
                .padding(top = 8.dp),
            text = weekSimple,
            style = customTextStyle(color = Color(0xFFA3A3A3),fontSize=11.sp,fontWeight = FontWeight.Bold,lineHeight = 22.sp)
        )
        // Clipping before the background keeps the gradient inside the 8dp rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Brush.horizontalGradient(listOf(
                    Color(0xFFF5F7FB),
                    Color(0xFFFDFDFD)))  // 渐变色
                ),
            contentAlignment = Alignment.Center
        ) {
            // A count above zero marks the day as signed: count 2 gives a purple fill with a white
            // ring, and count 0 or a negative count gives a white fill with a grey ring.
            Box(  //一天
                modifier = Modifier
                    .clip(CircleShape)
                    .size(21.dp)
                    .background(
                        color = if (signDayInfo.count > 0) {
                            Color(0xFFA7A3F1)
                        } else {
                            whiteColor
                        }
                    )
                    .border(
                        width = 1.dp,
                        color = if (signDayInfo.count > 0) {  //边框的颜色
                            Color.White
                        } else {
                            Color(0xFFD9D9D9)    //灰色
                        },
                        CircleShape
                    )
            )
        }
        // The date string is shown as given, with no formatting.
        Text(
            modifier = Modifier
                .padding(top = 2.dp),
            text = signDayInfo.date,
            style = customTextStyle(color = Color(0xFFA3A3A3),fontSize=11.sp,lineHeight = 22.sp)
        )
    }

}
