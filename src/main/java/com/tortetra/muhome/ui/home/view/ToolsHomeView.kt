/*
 * Builds the tools tab of the home screen as one scrolling Compose column, and holds the click
 * actions its cards trigger. ToolsHomeView shows a header image, then three subject sections. Each
 * section is a bold title followed by ToolsHomeItemView cards, and each card's onClick calls one
 * of the top-level open* functions. Those functions either route through ZNavigator with a map of
 * arguments or, for the error books, first ask Interfaces.userProvider about GuideType.ErrorBook
 * and may show a global guide dialog. The only screen state is the scroll position: past 150
 * pixels, a page-coloured bar fades in at the top.
 */
@file:JvmName("ToolsHomeViewFile")

package com.tortetra.muhome.ui.home.view

import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.spacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.util.getString2
import com.tortetra.muhome.R
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.colorPageBackground
import com.tortetra.ui.theme.colorSectionTitle
import com.tortetra.ui.theme.colorSurface
import com.tortetra.ui.theme.colorTextPrimary
import com.tortetra.ui.theme.colorTextSecondary
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.themeColors
import com.tortetra.ui.widget.SystemAppearance

/**
 * Calls the lambda at once on the caller's thread. ToolsHomeItemView sends taps on the card body
 * through here and sends the button through invokeButtonClick, which does the same thing.
 */
fun invokeItemClick(function: () -> Unit) {
    function()
}

/**
 * Same as invokeItemClick, used for the pill button inside each card, so both tap targets end in
 * the one onClick.
 */
fun invokeButtonClick(function: () -> Unit) {
    function()
}

/**
 * Opens the Chinese error book. When isGuideShown(GuideType.ErrorBook) returns true, the guide
 * dialog is queued and navigation happens only later, from the dialog's onConfirm; if the user
 * never confirms, no page opens. When it returns false, the page opens directly. The flag is keyed
 * by GuideType, not by subject, so the Chinese, English and math openers all read and write the
 * same one.
 */
fun openChineseErrorBook() {
    // 检查语文错题本的用户引导
    if (Interfaces.userProvider.isGuideShown(GuideType.ErrorBook)) {
        // 显示用户引导对话框

        GlobalDialogController.show(
            GlobalDialogContent.AppGuideDialogContent(
                GuideType.ErrorBook,
                onConfirm = {
                    // 用户确认后的操作
                    onChineseErrorBookGuideConfirmed(it)
                }
            )
        )
        // Runs right after show returns, not inside onConfirm, so the flag is written whether or
        // not the dialog is confirmed.
        Interfaces.userProvider.markGuideShown(GuideType.ErrorBook)
    } else {
        // The subject goes to the page under the categoryType key. The English and math variants
        // use the same route and key and differ only in the CategoryType value.
        ZNavigator.navigateWithArguments(
            "practice_err_book_page", mapOf(
                "categoryType" to CategoryType.CHINESE
            )
        )
    }
}

/**
 * Confirm action of the Chinese guide dialog. It navigates to the same route with the same
 * arguments as the direct branch of openChineseErrorBook, so both paths land on the same page.
 */
private fun onChineseErrorBookGuideConfirmed(it: GuideType) {
    ZNavigator.navigateWithArguments(
        "practice_err_book_page", mapOf(
            "categoryType" to CategoryType.CHINESE
        )
    )
}

/**
 * Opens the practice-unit page for Chinese with no guide check; only categoryType is passed.
 */
fun openChinesePracticeUnit() {
    ZNavigator.navigateWithArguments(
        "practice_unit_page", mapOf(
            "categoryType" to CategoryType.CHINESE
        )
    )
}

/**
 * Opens the learning overview as a local web page. The URL starts from the bundled index.html on
 * localhost, and three query parameters are appended in order: kidId from the current avatarIdFlow
 * value, read once at click time; subject as the string form of CategoryType.CHINESE.value; and
 * apiBase as NetWorkConstant.baseUrl. Uri.Builder encodes each value, so the colons and slashes of
 * the base URL arrive escaped inside one parameter.
 */
fun openChineseWordOverview() {
    ZNavigator.navigateWithArguments(
        "local_webView_Page",
        mapOf(
            "webContentType" to LocalWebContentType.WebTypeLearnOverview,
            "params" to LocalWebPageParams(
                url = Uri.parse("http://localhost/assets/html/learningOverview/index.html").buildUpon().appendQueryParameter(
                    "kidId", Interfaces.userProvider.avatarIdFlow.value
                ).appendQueryParameter("subject", CategoryType.CHINESE.value.toString())
                    .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
                    .toString(),
                title = "词汇掌握总览",
                topBarStyle = LocalWebTopBarStyle.Report,
            )
        )
    )
}

/**
 * English counterpart of openChineseErrorBook with identical guide handling; only
 * CategoryType.ENGLISH differs. Because the flag is per GuideType, opening any subject's error
 * book changes which branch the others take.
 */
fun openEnglishErrorBook() {

    // 检查英语错题本的用户引导
    if (Interfaces.userProvider.isGuideShown(GuideType.ErrorBook)) {
        // 显示用户引导对话框
        GlobalDialogController.show(
            GlobalDialogContent.AppGuideDialogContent(
                GuideType.ErrorBook,
                onConfirm = {
                    // 用户确认后的操作

                    onEnglishErrorBookGuideConfirmed(it)
                }
            )
        )
        // As in the Chinese variant, the guide is marked right after the dialog is queued, before
        // any confirmation.
        Interfaces.userProvider.markGuideShown(GuideType.ErrorBook)

    } else {
        // 直接进入错题本页面
        ZNavigator.navigateWithArguments(
            "practice_err_book_page", mapOf(
                "categoryType" to CategoryType.ENGLISH
            )
        )
    }
}

/**
 * Confirm action of the English guide dialog. Keep it in step with the else branch above, so that
 * both paths open the same page with the same arguments.
 */
private fun onEnglishErrorBookGuideConfirmed(it: GuideType) {

    ZNavigator.navigateWithArguments(
        "practice_err_book_page", mapOf(
            "categoryType" to CategoryType.ENGLISH
        )
    )
}

/**
 * Same route as openChinesePracticeUnit, with CategoryType.ENGLISH.
 */
fun openEnglishPracticeUnit() {
    ZNavigator.navigateWithArguments(
        "practice_unit_page", mapOf(
            "categoryType" to CategoryType.ENGLISH
        )
    )
}

/**
 * Builds the same overview URL as openChineseWordOverview, with subject taken from
 * CategoryType.ENGLISH and its own title. The web content type and top bar style are shared.
 */
fun openEnglishWordOverview() {
    ZNavigator.navigateWithArguments(
        "local_webView_Page",
        mapOf(
            "webContentType" to LocalWebContentType.WebTypeLearnOverview,
            "params" to LocalWebPageParams(
                url = Uri.parse("http://localhost/assets/html/learningOverview/index.html").buildUpon().appendQueryParameter(
                    "kidId", Interfaces.userProvider.avatarIdFlow.value
                ).appendQueryParameter("subject", CategoryType.ENGLISH.value.toString())
                    .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
                    .toString(),
                title = "单词掌握总览",
                topBarStyle = LocalWebTopBarStyle.Report,
            )
        )
    )
}

/**
 * Math counterpart of the two error-book openers. The dialog branch defers navigation to
 * onMathErrorBookGuideConfirmed.
 */
fun openMathErrorBook() {

    //检查数学错题本的用户引导
    if (Interfaces.userProvider.isGuideShown(GuideType.ErrorBook)) {
        // 显示用户引导对话框
        GlobalDialogController.show(
            GlobalDialogContent.AppGuideDialogContent(
                GuideType.ErrorBook,
                onConfirm = {
                    // 用户确认后的操作

                    onMathErrorBookGuideConfirmed(it)
                }
            )
        )
        // Written before confirmation, as in the other subjects.
        Interfaces.userProvider.markGuideShown(GuideType.ErrorBook)
    } else {

        ZNavigator.navigateWithArguments(
            "practice_err_book_page", mapOf(
                "categoryType" to CategoryType.MATH
            )
        )
    }
}

/**
 * Opens the math error book; used only as the math guide dialog's confirm action.
 */
private fun onMathErrorBookGuideConfirmed(it: GuideType) {
    ZNavigator.navigateWithArguments(
        "practice_err_book_page", mapOf(
            "categoryType" to CategoryType.MATH
        )
    )
}

/**
 * Math uses the same local overview page; only the subject parameter and the title differ. Here
 * title is passed before url, which has no effect because the arguments are named.
 */
fun openMathKnowledgeOverview() {
    ZNavigator.navigateWithArguments(
        "local_webView_Page",
        mapOf(
            "webContentType" to LocalWebContentType.WebTypeLearnOverview,
            "params" to LocalWebPageParams(
                title = "知识点掌握总览",
                url = Uri.parse("http://localhost/assets/html/learningOverview/index.html").buildUpon().appendQueryParameter(
                    "kidId", Interfaces.userProvider.avatarIdFlow.value
                ).appendQueryParameter("subject", CategoryType.MATH.value.toString())
                    .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
                    .toString(),
                topBarStyle = LocalWebTopBarStyle.Report,

                )
        )
    )
}

/**
 * One tappable card: icon, title and description on the left, and a fixed-width pill button on the
 * right. A tap anywhere on the card, or on the button, calls the same onClick. btnText defaults to
 * the Ke string and btnColor to the theme's button background. Both defaults are evaluated each
 * time the composable runs.
 */
@Composable
fun ToolsHomeItemView(
    @DrawableRes iconRes: Int,
    title: String,
    desc: String,
    btnColor: Color = themeColors().buttonBackground,
    btnTextColor: Color = Color(0xFFA7A3F1),
    btnText: String = R.string.Ke.getString2(),
    onClick: () -> Unit,
) {
    // The outer box is 90dp tall with a grey fill, and the inner row is 86dp tall and vertically
    // centred, so a 2dp grey band shows above and below the row. Padding comes before clip, so the
    // rounded clip covers the card and not the outer margin. clickableNoRipple comes last, so the
    // whole card, band included, takes taps.
    Box(
        modifier = Modifier
            .padding(
                start = spacingSize, top = 10.dp, end = spacingSize
            )
            .clip(
                RoundedCornerShape(10.dp)
            )
            .fillMaxWidth()
            .height(90.dp)
            .background(Color(0xFFE0E4ED))
            .clickableNoRipple { invokeItemClick(onClick) },
        contentAlignment = Alignment.CenterStart
    ) {
        // The row is clipped separately, so its own rounded corners show inside the grey band. The
        // 18dp end padding keeps the button off the right edge.
        Row(
            modifier = Modifier
                .clip(
                    RoundedCornerShape(10.dp)
                )
                .background(colorSurface())
                .fillMaxWidth()
                .height(86.dp)
                .padding(start = 8.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Fixed 70dp square inside the 86dp row, vertically centred by the row's alignment.
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = "",
                modifier = Modifier.size(70.dp)
            )
            // weight(1f) gives the text column whatever width is left after the 70dp icon, the
            // 83dp button and the 8dp and 18dp paddings. Long text is therefore squeezed into that
            // space instead of pushing the button off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title, style = customTextStyle(
                        color = colorTextPrimary(),
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Medium,
                        fontType = FontType.DEFAULT,
                    )
                )
                Text(
                    text = desc,
                    style = customTextStyle(
                        color = colorTextSecondary(),
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontType = FontType.DEFAULT,
                    ),
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            // Fixed at 83dp wide, with height 28 and cornerRadius 30 passed to CustomButton as
            // plain ints. The label is drawn in colorSurface on btnColor at 14sp bold.
            CustomButton(
                modifier = Modifier.width(83.dp),
                height = 28,
                cornerRadius = 30,
                backgroundColor = btnColor,
                text = btnText,
                textStyle = customTextStyle(
                    color = colorSurface(),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            ) {
                // The trailing lambda is the button's click handler. It goes through
                // invokeButtonClick to reach the same onClick as a tap on the card body.
                invokeButtonClick(onClick)
            }

        }
    }
}

/**
 * The whole tools page. A vertical scroll state drives a page-coloured top bar that fades in once
 * the content scrolls past 150 pixels. Everything else is a fixed list of three sections, each a
 * title followed by its cards.
 */
@Composable
fun ToolsHomeView() {
    val scrollState = rememberScrollState()
    // Held in remember so the flag survives recomposition. It starts false, so the bar is hidden
    // on first display.
    val showCustomStatusBar = remember { mutableStateOf(false) }
    // Keyed on the scroll offset, so the effect restarts on each pixel change and recomputes the
    // flag; scrollState.value is in pixels, not dp. Example: at offset 120 the flag is false, at
    // 151 it becomes true, and scrolling back to exactly 150 makes it false again, because the
    // test is strictly greater.
    LaunchedEffect(scrollState.value) {
        showCustomStatusBar.value = scrollState.value > 150
    }
    // Asks SystemAppearance for dark status bar icons while this page is composed.
    SystemAppearance(darkIcons = true)
    // Box draws its children in declaration order, so the AnimatedVisibility bar declared after
    // the scrolling column sits on top of it, aligned to the top centre.
    Box(
        modifier = Modifier
            .background(colorPageBackground())
            .fillMaxSize(), contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 182dp header. BottomCenter alignment places the spacer along its bottom edge, over
            // the image.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(182.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                // Crop fills the whole header and cuts off the overflow rather than leaving empty
                // bands.
                Image(
                    painter = painterResource(R.mipmap.V),
                    contentDescription = "",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // A 16dp strip in the page colour with rounded top corners, drawn over the bottom
                // of the image so the header curves into the list below.
                Spacer(
                    modifier = Modifier
                        .clip(
                            RoundedCornerShape(
                                topStart = 100.dp,
                                topEnd = 100.dp,
                                bottomEnd = 0.dp,
                                bottomStart = 0.dp
                            )
                        )
                        .fillMaxWidth()
                        .height(16.dp)
                        .background(colorPageBackground())
                )
            }
            // First section title. It has 7dp top padding, while the two later titles use 15dp.
            Text(
                text = R.string.xe.getString2(),
                modifier = Modifier
                    .padding(start = 16.dp, top = 7.dp, end = 16.dp)
                    .fillMaxWidth(),
                style = customTextStyle(
                    color = colorSectionTitle(),
                    fontSize = 18.sp,
                    lineHeight = 25.sp,
                    fontWeight = FontWeight.Bold,

                    )
            )
            // The error-book cards leave btnText at its default, the Ke string. The overview cards
            // pass Ke explicitly, which gives the same text.
            ToolsHomeItemView(
                iconRes = R.mipmap.M,
                title = R.string.ze.getString2(),
                desc = R.string.Ae.getString2(),
                onClick = {
                    openChineseErrorBook()
                }
            )
            // Practice-unit cards share the Nd title and the Md button text across subjects; only
            // the icon and description differ.
            ToolsHomeItemView(
                iconRes = R.mipmap.T,
                title = R.string.Nd.getString2(),
                desc = R.string.ye.getString2(),
                btnText = R.string.Md.getString2(),
                onClick = {
                    openChinesePracticeUnit()
                }
            )
            // Overview cards in all three sections reuse the Ie title and the Je description. Only
            // the icon and the open* function they call set them apart.
            ToolsHomeItemView(
                iconRes = R.mipmap.L,
                title = R.string.Ie.getString2(),
                desc = R.string.Je.getString2(),
                btnText = R.string.Ke.getString2(),
                onClick = {
                    openChineseWordOverview()
                }
            )
            Text(
                text = R.string.Be.getString2(),
                modifier = Modifier
                    .padding(start = 16.dp, top = 15.dp, end = 16.dp)
                    .fillMaxWidth(),
                style = customTextStyle(
                    color = colorSectionTitle(),
                    fontSize = 18.sp,
                    lineHeight = 25.sp,
                    fontWeight = FontWeight.Bold,

                    )
            )
            // English section, built from the same three kinds of card in the same order as the
            // Chinese one.
            ToolsHomeItemView(
                iconRes = R.mipmap.O,
                title = R.string.De.getString2(),
                desc = R.string.Ee.getString2(),
                onClick = {
                    openEnglishErrorBook()
                }
            )
            ToolsHomeItemView(
                iconRes = R.mipmap.U,
                title = R.string.Nd.getString2(),
                desc = R.string.Ce.getString2(),
                btnText = R.string.Md.getString2(),
                onClick = {
                    openEnglishPracticeUnit()
                }
            )
            ToolsHomeItemView(
                iconRes = R.mipmap.N,
                title = R.string.Ie.getString2(),
                desc = R.string.Je.getString2(),
                btnText = R.string.Ke.getString2(),
                onClick = {
                    openEnglishWordOverview()
                }
            )
            Text(
                text = R.string.Fe.getString2(),
                modifier = Modifier
                    .padding(start = 16.dp, top = 15.dp, end = 16.dp)
                    .fillMaxWidth(),
                style = customTextStyle(
                    color = colorSectionTitle(),
                    fontSize = 18.sp,
                    lineHeight = 25.sp,
                    fontWeight = FontWeight.Bold,
                )
            )
            // The math section has two cards: an error book and an overview, with no practice-unit
            // entry.
            ToolsHomeItemView(
                iconRes = R.mipmap.Q,
                title = R.string.Ge.getString2(),
                desc = R.string.He.getString2(),
                onClick = {
                    openMathErrorBook()
                }
            )
            ToolsHomeItemView(
                iconRes = R.mipmap.P,
                title = R.string.Ie.getString2(),
                desc = R.string.Je.getString2(),
                btnText = R.string.Ke.getString2(),
                onClick = {
                    openMathKnowledgeOverview()
                }
            )

            // Bottom gap, so the last card does not end flush with the bottom of the scroll area.
            Spacer(modifier = Modifier.height(15.dp))
        }
        // Fades in and out over 300ms each way. Once the flag is true, the spacer covers the top
        // CustomStatusBarHeight of the page in the page colour, so cards scrolled under that strip
        // are hidden.
        AnimatedVisibility(
            visible = showCustomStatusBar.value,
            enter = fadeIn(animationSpec = tween(300), initialAlpha = 0f),
            exit = fadeOut(animationSpec = tween(300), targetAlpha = 0f),
            content = {
                Spacer(

                    modifier = Modifier
                        .fillMaxWidth()
                        .height(CustomStatusBarHeight)
                        .background(colorPageBackground())
                )
            })

    }
}
