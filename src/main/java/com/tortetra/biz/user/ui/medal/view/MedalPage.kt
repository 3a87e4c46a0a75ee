/*
 * Renders a kid's medal screen: a header with the owned-medal count, a three-column grid of
 * medals, and a full-screen detail panel that slides in from the right. MedalPage gets a
 * MedalViewmodel and reads its shared state. medals feeds the count and the grid, selectedMedal
 * and error drive the detail panel, and loading shows a NetErrorView overlay. Tapping a cell
 * writes that medal into selectedMedal and then sets error to true, which makes AnimatedVisibility
 * compose MedalItemDetailView. That view's back actions set error back to false so the panel
 * slides out. Leaving the page calls Interfaces.userBridge.onMedalPageExit and pops ZNavigator.
 */
package com.tortetra.biz.user.ui.medal.view

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder

import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.biz.user.R
import com.tortetra.biz.user.model.MedalBean
import com.tortetra.biz.user.ui.medal.vm.MedalVMFactory
import com.tortetra.biz.user.ui.medal.vm.MedalViewmodel
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.RoundedFontFamily
import com.tortetra.ui.theme.ThemeBaseColor
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding
import com.tortetra.ui.widget.safeSystemBarsPadding

/**
 * 徽章主页
 * @param kidId 孩子id
 */
@Composable
fun MedalPage(kidId:String) {
    // The fixed key means the factory runs only when the current ViewModelStoreOwner has no
    // ViewModel stored under "medalPage". If one already exists, it is returned as is, and the
    // kidId passed here is not used to build a new one.
    val vm = viewModel<MedalViewmodel>(key = "medalPage", factory = MedalVMFactory(LocalContext.current.resources, kidId))

    // Smaller 16sp span applied to both ends of the owned-count text, so only its middle part
    // keeps the 30sp size of the base style.
    val medalsCountityleByNum = SpanStyle(
        color = Color(0xFF0C0C0D),
        fontSize = 16.sp,
        fontFamily = RoundedFontFamily,
        baselineShift = BaselineShift(-0.05f)
    )

    // System back reports the exit to the user bridge before popping. While the detail panel is
    // shown, its own BackHandler is composed later and takes precedence over this one.
    BackHandler {
        Interfaces.userBridge.onMedalPageExit()
        ZNavigator.popBackStack()
    }

    // Children are stacked in order: the background image, the title bar, the scrolling content,
    // then the detail panel and the NetErrorView overlay drawn on top of everything before them.
    Box(
        modifier = Modifier.background(ThemeBaseColor).fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ){
        Image(
            painter = painterResource(R.mipmap.medal_page_bg),
            contentDescription = "bg",
            modifier = Modifier.fillMaxWidth().height(271.dp),
            contentScale = ContentScale.Crop
        )
        // Same 271dp height as the background image, so the title bar sits inside the image band
        // below the status bar inset.
        Box(modifier = Modifier.fillMaxWidth().height(271.dp).safeStatusBarsPadding(), contentAlignment = Alignment.TopStart) {
            // The title-bar back button pops first and then notifies the bridge, which is the
            // reverse of the order used by the system BackHandler above.
            CommonTitleBar(backIcon = Res.R.mipmap.ic_title_back, titleStyle = TextStyle(color = Color.White), onBackClick = {
                ZNavigator.popBackStack()
                Interfaces.userBridge.onMedalPageExit()
            })
        }
        // Uses system-bar padding so the header text and grid clear both the status bar and the
        // navigation bar.
        Column(
            modifier = Modifier.fillMaxSize().safeSystemBarsPadding(),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                getString(Res.R.string.medal_page_title),
                modifier = Modifier.padding(start = 26.dp, top = 44.dp),
                style = customTextStyle(
                    color = Color(0xFF0C0C0D),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 32.sp
                )
            )


            Text(
                text = buildAnnotatedString {
                    // Counts the medals whose owned() state is true. Reading .value here during
                    // composition makes the text recompose when any of those states change.
                    val countText = getString(Res.R.string.medal_owned_count, vm.medals.filter { m->m.owned().value }.size)
                    append(countText)
                    // Ranges are character indices into the formatted string. The first five
                    // characters and the last five get the smaller span, and everything between
                    // them stays at 30sp.
                    addStyle(medalsCountityleByNum, 0, 5)
                    addStyle(medalsCountityleByNum, countText.length - 5, countText.length)
                },
                style = customTextStyle(
                    color = Color(0xFF655BD7),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                ),
                modifier = Modifier.padding(start = 19.dp, top = 2.dp).drawBehind {
                    // 文字底部的圆角色块
                    val y = this.size.height - DensityUtil.dp2px(10)
                    // Top edge of a 10dp strip placed flush with the bottom of the text box.
                    // Because this drawBehind comes before the inner padding, the strip spans the
                    // text plus its 6dp and 9dp side padding.
                    val offset = Offset(0f, y)
                    val width = this.size.width
                    // A 5dp corner radius is half the 10dp strip height, so both ends of the strip
                    // are fully rounded.
                    drawRoundRect(Color(0xFFC5C3FD),
                        topLeft = offset,
                        size = Size(width, DensityUtil.dp2px(10).toFloat()),
                        cornerRadius = CornerRadius(DensityUtil.dp2px(5).toFloat())
                    )
                }.padding(start = 6.dp, end = 9.dp)
            )
            Text(
                getString(Res.R.string.medal_page_subtitle),
                modifier = Modifier.padding(start = 25.dp, top =11.dp),
                style = customTextStyle(
                    color = Color(0xFF9FA2BE),
                    fontSize = 14.sp,
                    lineHeight = 14.sp
                )
            )
            // Centres the list label over a 15dp decorative image inside a fixed 140×22dp box,
            // offset 118dp from the start.
            Box(modifier = Modifier.padding(start = 118.dp, top = 73.dp).width(140.dp).height(22.dp), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(R.mipmap.medal_label_bg),
                    contentDescription = "bg",
                    modifier = Modifier.padding(top = 7.dp).fillMaxWidth().height(15.dp),
                    contentScale = ContentScale.Crop
                )
                Text(
                    getString(Res.R.string.medal_list_label),
                    style = customTextStyle(
                        color = Color(0xFF1B191A),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 22.sp
                    )

                )
            }

            // The height is fixed to ceiling(count/3) rows of 124dp so the grid lays out all items
            // inside the outer Column. For example, 7 medals give (7+2)/3 = 3 rows, which is
            // 372dp. 0 medals give 0dp.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.padding(start = 36.dp, top = 10.dp, end = 36.dp).fillMaxWidth().height(((vm.medals.size+2)/3*124).dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.SpaceBetween,
                content = {
                    items(
                        count = vm.medals.size,
                        key = {
                            vm.medals[it].let { item-> "${item.badgeId}_$it" } }
                    ) { index ->
                        Column(
                            modifier = Modifier.width(79.dp).height(124.dp).clickableNoRipple {
                                // Sets the selection before flipping error, so the detail panel
                                // already has the medal on the frame it first appears.
                                val item = vm.medals[index]
                                vm.selectedMedal.value = item
                                // In this file, error acts as the visibility flag for the detail
                                // panel. True slides MedalItemDetailView in.
                                vm.error.value = true
                            },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            // If the icon URL is null or fails to load, medal_default is shown
                            // both as the placeholder and as the error image.
                            AsyncImage(
                                ImageRequest.Builder(LocalContext.current)
                                    .data(vm.medals[index].badgeIconUrl)
                                    .placeholder(com.tortetra.biz.user.R.mipmap.medal_default)
                                    .error(com.tortetra.biz.user.R.mipmap.medal_default)
                                    .crossfade(true)
                                    .build(),
                                contentDescription = "bg",
                                modifier = Modifier.size(78.dp),
                            )
                            // A null badgeName is shown as an empty label, so the 124dp cell keeps
                            // its layout.
                            Text(
                                vm.medals[index].badgeName ?: "",
                                style = customTextStyle(
                                    color = Color(0xFF1B191A),
                                    fontSize = 11.sp,
                                    lineHeight = 16.sp
                                )
                            )
                        }
                    }
                })
        }

        // The slide offset lambda returns the full width, so the panel enters from the right edge
        // and exits to it over 300ms.
        AnimatedVisibility(
            vm.error.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it }
        ) {
            // Passes the MutableState itself rather than its value, so the detail view reads
            // selectedMedal directly and recomposes when it changes.
            MedalItemDetailView(vm.selectedMedal, vm)
        }

        // While loading is true, a NetErrorView covers the page. Its back action only pops the
        // navigator and does not call onMedalPageExit.
        if (vm.loading.value) NetErrorView(onBack = {
            ZNavigator.popBackStack()
        }) {
            // The retry action reloads the medals, then clears loading so the overlay goes away.
            vm.getMyMedals()
            vm.loading.value = false
        }
    }
}


/**
 * 徽章详情页
 */
@Composable
fun MedalItemDetailView(
    medal: MutableState<MedalBean?>,
    viewmodel: MedalViewmodel
){
    // Remembered across recompositions, so the scroll position is kept while the panel stays
    // composed.
    val scrollState = rememberScrollState()
    // Only hides the panel by clearing error. It leaves selectedMedal set, so the old data remains
    // while the exit animation runs.
    BackHandler {
        viewmodel.error.value = false
    }
    // A white base with a cropped full-size background image keeps the grid underneath hidden
    // while the panel is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart,

        ) {
        Image(
            painter = painterResource(R.mipmap.medal_detail_bg),
            contentDescription = "bg",
            modifier = Modifier.fillMaxSize().background(Color.Transparent),
            contentScale = ContentScale.Crop,
        )
        // All children share TopCenter alignment and are placed by fixed top padding, so they sit
        // at set vertical offsets. The scrollable height comes from the deepest child, the rule
        // text at 730dp.
        Box(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
            contentAlignment = Alignment.TopCenter
        ) {
            //勋章图片
            AsyncImage(
                ImageRequest.Builder(LocalContext.current)
                    .data(medal.value?.badgeIconUrl)
                    .placeholder(com.tortetra.biz.user.R.mipmap.medal_default)
                    .error(com.tortetra.biz.user.R.mipmap.medal_default)
                    .crossfade(true)
                    .build(),
                contentDescription = "bg",
                modifier = Modifier.padding( top = 186.dp).size(285.dp),
                contentScale = ContentScale.Fit
            )
            //勋章标题
            Text(
                medal.value?.badgeName ?: "",
                modifier = Modifier.padding(top = 491.dp),
                style = customTextStyle(
                    color = ThemeBaseColor,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 33.sp
                ),
            )


            // Only awarded == 1 picks the awarded text. Any other value, or a null medal, shows
            // the not-awarded text.
            Text(
                if(medal.value?.awarded==1){getString(Res.R.string.medal_awarded)}else{getString(Res.R.string.medal_not_awarded)},
                modifier = Modifier.padding(top = 545.dp),
                style = customTextStyle(
                    color = ThemeBaseColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp
                ),
            )

            // The date pill is shown only for awarded medals. A null awardedDate renders an empty
            // pill.
            if (medal.value?.awarded==1) {
                Text(
                    medal.value?.awardedDate ?: "",
                    modifier = Modifier.padding(top = 689.dp).clip(RoundedCornerShape(10.dp)).background(appTheme.primaryColor
                        .copy(alpha = 0.5f)).padding(horizontal = 20.dp, vertical = 4.dp),
                    style = customTextStyle(
                        color = ThemeBaseColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 20.sp
                    ),
                )
            }
            // The rule is formatted into the medal_rule string, with an empty string when the
            // medal or its rule is null.
            Text(
                getString(Res.R.string.medal_rule,medal.value?.rule?:""),
                modifier = Modifier.padding( top = 730.dp),
                style = customTextStyle(
                    color = ThemeBaseColor,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            )
        }
        // The empty click handler consumes taps on the title bar area, so they do not reach the
        // scrolling content underneath.
        Box(
            modifier = Modifier.fillMaxWidth().clickableNoRipple { }.safeStatusBarsPadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // Back here clears error, the same as the panel's BackHandler, and does not leave
            // MedalPage.
            CommonTitleBar(getString(Res.R.string.medal_detail_title), backIcon = Res.R.mipmap.ic_title_back_detail, onBackClick = {
                viewmodel.error.value = false
            }, titleStyle = customTextStyle(
                color = ThemeBaseColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 25.sp,
            ))
        }
    }
}
