/*
 * Builds the VIP code screen in Compose: a full-screen background image with a scrolling form, a
 * submit button and a link that opens the invite page in the local web view. VipCodePage reads its
 * state from VipCodeViewModel, which supplies the shared codeState, isSubmitting and isLoading
 * holders. VipCodeTextEdit writes user edits straight into codeState. A text-keyed effect then
 * turns the text into the button's enabled flag. Submitting hands control to verifyVipCode on the
 * view model, and the loading dialog follows isLoading.
 */
package com.drarevik.shm.parent.ui.settings.vipcode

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.base.inviteUrl
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.smallIconSize
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.asString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.PrimaryTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import kotlinx.coroutines.delay

@Composable
fun VipCodePage() {
    val scrollState = rememberScrollState()
    val viewModel: VipCodeViewModel = viewModel()
    // The FocusRequester is wrapped in remembered state, so the same instance lives across
    // recompositions. VipCodeTextEdit reads it through .value when attaching it to the field's
    // Box.
    val focusRequester = remember { mutableStateOf(FocusRequester()) }

    // 输入为空时延迟获取焦点
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the page first enters composition. Focus is
        // requested only when no code is already held in codeState.
        if (viewModel.codeState.value.text.isEmpty()) {
            // Waits 100 ms before requesting focus, pushing the request past the first frame of
            // this composition.
            delay(100)
            focusRequester.value.requestFocus()
        }
    }

    // 动态更新提交按钮状态
    LaunchedEffect(viewModel.codeState.value.text) {
        // Re-runs on every text change and also on the first composition. isSubmitting is the
        // button's enabled flag, not an in-progress flag. For example, typing "1" sets it true,
        // and deleting back to "" sets it false.
        viewModel.isSubmitting.value = viewModel.codeState.value.text.isNotEmpty()
    }

    // 标题样式
    val titleStyle =
        customTextStyle(PrimaryTextColor, 18.sp, FontWeight.Bold, lineHeight = 25.sp)

    // Children are stacked in order: the background image at the bottom, then the form, and the
    // LoadingDialog last so it draws above everything.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // 背景图
        Image(
            painter = painterResource(id = Res.R.mipmap.vip_code_bg),
            contentDescription = "",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The image fills the whole screen behind the system bars, while this column is inset by
        // the status and navigation bar paddings so its content stays clear of them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // 顶部导航
            CommonTitleBar(
                title = Res.R.string.vip_code_title.asString,
                backIcon = Res.R.mipmap.ic_back,
                backgroundColor = Color.Transparent,
                titleStyle = titleStyle,
                onBackClick = {
                    ZNavigator.popBackStack()
                }
            )

            // Only this inner column scrolls, so the title bar stays fixed. Its smallIconSize side
            // padding adds to the same padding inside VipCodeTextEdit, so the field is inset
            // twice.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = smallIconSize, end = smallIconSize)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 添加一个大空格间隔
                Spacer(Modifier.padding(top = 18.dp))
                // VIP代码标题
                Text(
                    text = Res.R.string.vip_code_label.asString,
                    modifier = Modifier.align(Alignment.Start),
                    style = customTextStyle(getAppTheme().primaryColor, 17.sp, FontWeight.Bold, lineHeight = 24.sp)
                )

                // Passes 30 as the top padding, replacing the default of 50.
                VipCodeTextEdit(viewModel.codeState, 30, focusRequester)

                // This 1 dp tall Spacer with a theme-colored background draws the underline
                // beneath the input field.
                Spacer(
                    Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(getAppTheme().primaryColor)
                )

                Row(
                    modifier = Modifier.padding(top = 30.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // Both tip rows share the same icon, size and spacing and differ only in their
                    // string resource.
                    Image(painter =painterResource(id = Res.R.mipmap.ic_vip_code_tip), contentDescription = "", modifier = Modifier
                        .padding(end = 10.dp)
                        .size(20.dp))
                    // 提示文字
                    Text(
                        text = Res.R.string.vip_code_tip_first.asString,
                        style = customTextStyle(Color(0xFF797979), 14.sp)
                    )
                }

                // The second tip sits 10 dp under the first, while the first sits 30 dp under the
                // underline.
                Row(
                    modifier = Modifier.padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ){
                    Image(painter =painterResource(id = Res.R.mipmap.ic_vip_code_tip), contentDescription = "", modifier = Modifier
                        .padding(end = 10.dp)
                        .size(20.dp))
                    // 提示文字
                    Text(
                        text = Res.R.string.vip_code_tip_second.asString,
                        style = customTextStyle(Color(0xFF797979), 14.sp)
                    )
                }

                // 提交按钮
                CustomButton(
                    modifier = Modifier
                        .padding(top = 30.dp)
                        .fillMaxWidth(),
                    height = 59,
                    text = Res.R.string.vip_code_submit.asString,
                    textStyle = customTextStyle(Color.White, 20.sp, FontWeight.Bold, lineHeight = 28.sp),
                    disabledTextStyle = customTextStyle(Color(0xFFA8AEBC), 20.sp, FontWeight.Bold, lineHeight = 28.sp),
                    isEnable = viewModel.isSubmitting,
                    backgroundColorDisabled = Color(0xFFD0D5E1),
                    shadowColorDisabled = Color(0xFFE0E4ED),
                    onClick = {
                        viewModel.verifyVipCode()
                    }
                )

                // 跳转邀请页面
                Box(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .fillMaxWidth()
                        .height(54.dp)
                        .background(Color(0x33A7A3F1))
                        .clickableNoRipple {
                            // Opens the "local_webView_Page" route and passes a LocalWebPageParams
                            // under the "params" key. The target page must read its arguments from
                            // that exact key.
                            ZNavigator.navigateWithArguments(
                                "local_webView_Page", mapOf(
                                    "params" to LocalWebPageParams(
                                        title = "邀请得会员",
                                        url = inviteUrl,
                                        showStatusBar = true,
                                        topBarStyle = LocalWebTopBarStyle.Report
                                    )
                                )
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the invite label centered in the tinted, rounded 54 dp box, and the
                    // whole box is the click target.
                    Text(
                        text = Res.R.string.vip_code_invite.asString,
                        style = customTextStyle(getAppTheme().primaryColor, 20.sp, FontWeight.Bold, lineHeight = 28.sp)
                    )
                }
            }

        }

        // Visibility follows the view model's isLoading state. The callback ignores its argument
        // and does nothing.
        LoadingDialog(viewModel.isLoading) { _ ->

        }
    }
}


/**
 * A stateless field: the caller owns the MutableState, which serves as both the displayed value
 * and the target of every edit. The focus requester is attached to the wrapping Box, not to the
 * text field itself.
 */
@Composable
fun VipCodeTextEdit(
    value: MutableState<TextFieldValue>, topPadding: Int = 50, focusRequester: MutableState<FocusRequester>
) {
    // Fixes the height at 50 dp and the horizontal insets at smallIconSize. Only the top padding
    // comes from the caller.
    Box(
        modifier = Modifier
            .padding(start = smallIconSize, top = topPadding.dp, end = smallIconSize)
            .fillMaxWidth()
            .height(50.dp)
            .focusRequester(focusRequester.value)
        ,
        contentAlignment = Alignment.CenterStart
    ) {
        // KeyboardType.Number only selects the soft keyboard layout. The onValueChange below
        // limits length only, not which characters can be entered.
        BasicTextField(
            value = value.value,
            onValueChange = {
                // 限制最大输入字符为20
                if (it.text.length > 20) {
                    // Longer input, for example pasting 25 digits, keeps only the first 20. copy
                    // carries over the rest of the edited TextFieldValue's fields.
                    value.value = it.copy(text = it.text.substring(0, 20))
                } else {
                    // Input of 20 characters or fewer is stored exactly as edited, including
                    // cursor and selection.
                    value.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            maxLines = 1,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle =
                customTextStyle(PrimaryTextColor, 30.sp, FontWeight.Bold, textAlign = TextAlign.Start),
            cursorBrush = SolidColor(getAppTheme().primaryColor),
            decorationBox = { innerTextField ->
                // 提示文字
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The hint appears only while the field is empty and is drawn in the same Box
                    // as the text field, so the cursor sits over it.
                    if (value.value.text.isEmpty()) {
                        Text(
                            text = Res.R.string.vip_code_hint.asString,
                            modifier = Modifier.fillMaxWidth(),
                            style = customTextStyle(Color(0xFF797979), 14.sp, textAlign = TextAlign.Start)
                        )
                    }
                    // The decoration box must call innerTextField, otherwise the typed text and
                    // cursor would not be drawn.
                    innerTextField()
                }
            })
    }
}
