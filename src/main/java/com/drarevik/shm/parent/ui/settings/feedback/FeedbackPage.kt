/*
 * Builds one Compose form screen that serves as either a feedback form or a report form, with
 * isReport choosing the strings and header image. All form state lives in a FeedbackViewModel
 * obtained under a key for each mode, and the UI reads and writes it directly: feedbackType,
 * content, pictures, contact, showKeyboard, submitting and btnEnable. A LaunchedEffect recomputes
 * btnEnable whenever the type, the content or the submitting flag changes, and the submit button
 * calls viewModel.submit with the current context. ContactTextEdit is the contact field, driven by
 * a TextFieldValue state and a keyboard flag that the caller owns.
 */
package com.drarevik.shm.parent.ui.settings.feedback

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import com.tortetra.base.spacingSize
import com.tortetra.base.views.DashedBorderContainer
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.photo.manager.PhotoManager
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.CardBackgroundColor
import com.tortetra.ui.theme.TextHintColor
import com.tortetra.ui.theme.TextPrimaryColor
import com.tortetra.ui.theme.TextSecondaryColor
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding
import com.drarevik.shm.parent.R
import kotlinx.coroutines.launch

/** ViewModel 的 key，区分反馈与举报页面 */
object FeedbackUiKeys {
    /**
     * The two keys give the feedback and report screens separate FeedbackViewModel instances from
     * the same store owner, so form state typed in one mode does not appear in the other.
     */
    const val VIEW_MODEL_KEY_FEEDBACK = "feedback"
    const val VIEW_MODEL_KEY_REPORT = "report"
}

@Composable
fun FeedbackPage() {
    // Feedback mode: the report-only strings, the report image and the trimming of content before
    // validation are all switched off.
    FeedbackFormPage(isReport = false)
}

@Composable
fun FeedbackFormPage(isReport: Boolean) {
    PhotoManager.registerLauncher()
    // The factory lambda runs only when no ViewModel exists yet under this key, so isReport is
    // fixed when the instance is created. Later recompositions reuse that instance together with
    // its typed content, pictures and contact.
    val viewModel: FeedbackViewModel = viewModel(
        key = if (isReport) FeedbackUiKeys.VIEW_MODEL_KEY_REPORT else FeedbackUiKeys.VIEW_MODEL_KEY_FEEDBACK
    ) { FeedbackViewModel(isReport) }

    val scrollState = rememberScrollState()
    val context = LocalContext.current

    // 校验类型、内容长度和提交状态，更新提交按钮是否可用
    LaunchedEffect(viewModel.feedbackType.value, viewModel.content.value, viewModel.submitting.value) {
        // Only report mode trims before measuring, so surrounding spaces count in feedback mode.
        // For example, the content "  ab  " has length 6 and passes the 5..300 check as feedback,
        // but it trims to "ab" (length 2) and fails as a report.
        val trimmedContent = if (isReport) viewModel.content.value.trim() else viewModel.content.value
        // The effect also runs on first composition, so btnEnable is correct before any input.
        // While submitting is true the result is false, which keeps the button disabled during a
        // request. The 300 upper bound matches the take(300) applied to the content input.
        val canSubmit = viewModel.feedbackType.value in 1..5 &&
                trimmedContent.length in 5..300 &&
                !viewModel.submitting.value
        viewModel.btnEnable.value = canSubmit
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F7FB))) {
        // The header image is drawn first inside the Box, so the transparent title bar and the
        // form that follow are laid over it.
        Image(
            painter = painterResource(id = if (isReport) R.mipmap.G else R.mipmap.u),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(259.dp),
            contentScale = ContentScale.FillHeight
        )

        Column(modifier = Modifier.fillMaxSize().safeStatusBarsPadding()) {
            // The trailing icon clears ZNavigator's stored arguments; no other trailing action is
            // attached here.
            CommonTitleBar(
                onTrailingAction = { ZNavigator.clearArguments() },
                backgroundColor = Color.Transparent,
                trailingIcon = Res.R.mipmap.l
            )

            // weight(1f) gives the scrolling form all the height left after the title bar, the
            // submit button and the inset spacer. This keeps the button pinned at the bottom,
            // outside the scroll.
            Column(
                modifier = Modifier
                    .padding(horizontal = spacingSize)
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState)
            ) {
                Text(
                    getString2(if (isReport) Res.R.string.nd else Res.R.string.Fc),
                    modifier = Modifier.padding(start = 10.dp, top = 2.dp),
                    style = customTextStyle(color = Color(0xFF0C0C0D), fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 33.sp)
                )
                Text(
                    if (isReport) getString2(Res.R.string.hd) else getString2(Res.R.string.Ac),
                    modifier = Modifier.padding(start = 10.dp, top = 6.dp),
                    style = customTextStyle(color = Color(0xFF0C0C0D), fontSize = 14.sp, lineHeight = 20.sp)
                )

                Column(
                    modifier = Modifier
                        .padding(top = 30.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .fillMaxWidth()
                        .background(color = CardBackgroundColor)
                        .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 20.dp)
                ) {
                    val typeTitle = getString2(if (isReport) Res.R.string.od else Res.R.string.Gc)
                    // 标题最后一个字符使用单独样式
                    Text(
                        buildAnnotatedString {
                            append(typeTitle)
                            // The style range is [length - 1, length), which covers exactly the
                            // final character. The title must have at least one character for this
                            // range to be valid.
                            addStyle(viewModel.requiredMarkStyle, typeTitle.length - 1, typeTitle.length)
                        },
                        style = customTextStyle(color = TextPrimaryColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
                    )

                    // 问题类型选择网格
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.padding(top = 14.dp).fillMaxWidth().height(110.dp),
                        verticalArrangement = Arrangement.spacedBy(13.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Selection is a single int. Tapping a cell stores its key in
                        // feedbackType, and every cell whose key equals that value is highlighted.
                        // With 3 columns, cells at index 0, 3, 6 get no start padding and the
                        // others get 10dp. The 110dp grid height holds two 44dp rows plus the 13dp
                        // gap (101dp); any further rows must be scrolled inside the grid.
                        itemsIndexed(viewModel.items) { index, item ->
                            val isSelected = viewModel.feedbackType.value == item.key
                            Text(
                                item.desc,
                                style = customTextStyle(
                                    color = if (isSelected) appTheme.primary else TextSecondaryColor,
                                    fontSize = 16.sp,
                                    lineHeight = 22.sp
                                ),
                                modifier = Modifier
                                    .padding(start = if (index % 3 == 0) 0.dp else 10.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(color = if (isSelected) Color(0xFFE9E7FF) else Color(0xFFF5F7F9))
                                    .fillMaxWidth().height(44.dp)
                                    .wrapContentSize(Alignment.Center)
                                    .clickableNoRipple { viewModel.feedbackType.value = item.key }
                            )
                        }
                    }
                }

                Column(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .fillMaxWidth()
                        .background(color = CardBackgroundColor)
                        .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 20.dp)
                ) {
                    // The content TextField below keeps only the first 300 characters of each new
                    // value. A 350-character paste therefore keeps 300, so the content never
                    // exceeds the upper bound of the button check.
                    val contentTitle = getString2(if (isReport) Res.R.string.gd else Res.R.string.Dc)
                    Text(
                        buildAnnotatedString {
                            append(contentTitle)
                            // Same last-character range as the type title, with the same need for
                            // a non-empty string.
                            addStyle(viewModel.requiredMarkStyle, contentTitle.length - 1, contentTitle.length)
                        },
                        style = customTextStyle(color = TextPrimaryColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
                    )

                    // 文本输入框，最多 300 字
                    TextField(
                        value = viewModel.content.value,
                        onValueChange = { viewModel.content.value = it.take(300) },
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .fillMaxWidth()
                            .height(140.dp),
                        textStyle = customTextStyle(color = TextPrimaryColor, fontSize = 14.sp, lineHeight = 20.sp),
                        placeholder = {
                            Text(
                                getString2(if (isReport) Res.R.string.fd else Res.R.string.Cc),
                                style = customTextStyle(color = TextHintColor, fontSize = 14.sp, lineHeight = 20.sp)
                            )
                        },
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF5F7F9),
                            unfocusedContainerColor = Color(0xFFF5F7F9),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent,
                            errorIndicatorColor = Color.Transparent,
                        )
                    )

                    // 已选图片，不足 3 张时显示添加按钮
                    Row(
                        modifier = Modifier.padding(top = 20.dp).fillMaxWidth().height(80.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each picture is an 80dp thumbnail with a 10dp end gap, and the index is
                        // ignored. The same placeholder image is shown while loading and on error.
                        viewModel.pictures.forEachIndexed { _, photo ->
                            Box(
                                modifier = Modifier
                                    .padding(end = 10.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .size(80.dp)
                                    .border(1.dp, Color(0xFFCDCDCD), RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.TopEnd
                            ) {
                                AsyncImage(
                                    model = ImageRequest.Builder(LocalContext.current)
                                        .data(photo.uri)
                                        .crossfade(true)
                                        .placeholder(Res.R.mipmap.E0)
                                        .error(Res.R.mipmap.E0)
                                        .build(),
                                    contentDescription = "",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )

                                // 删除图片
                                Image(
                                    painter = painterResource(R.mipmap.t),
                                    contentDescription = "",
                                    modifier = Modifier.size(18.dp).clickableNoRipple {
                                        // remove drops the entry equal to photo from the list.
                                        // Once the count falls below 3, the add tile reappears on
                                        // the next composition.
                                        viewModel.pictures.remove(photo)
                                    }
                                )
                            }
                        }
                        // The add tile follows the thumbnails when there are 0, 1 or 2 pictures
                        // and is hidden at 3. At three pictures, a new selection cannot be started
                        // from this screen until one is removed.
                        if (viewModel.pictures.size < 3) {
                            DashedBorderContainer(
                                Modifier.size(80.dp),
                                1.dp,
                                3.dp,
                                6.dp,
                                Color(0xFFCDCDCD),
                                8.dp
                            ) {
                                Image(
                                    painter = painterResource(R.mipmap.s),
                                    contentDescription = "",
                                    modifier = Modifier.size(30.dp).clickableNoRipple {
                                        // This tile only starts selection. What ends up in
                                        // viewModel.pictures afterwards is what the row above
                                        // shows.
                                        viewModel.selectPictures()
                                    }
                                )
                            }
                        }
                    }

                    Text(
                        getString2(if (isReport) Res.R.string.jd else Res.R.string.Bc),
                        modifier = Modifier.padding(top = 10.dp),
                        style = customTextStyle(color = TextHintColor, fontSize = 12.sp, lineHeight = 17.sp)
                    )
                }

                Column(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .fillMaxWidth()
                        .background(color = CardBackgroundColor)
                        .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 20.dp)
                ) {
                    // Unlike the type and content titles, this title gets no last-character style.
                    // The contact value also plays no part in the button check above.
                    Text(
                        getString2(Res.R.string.zc),
                        modifier = Modifier.padding(start = 6.dp),
                        style = customTextStyle(color = TextPrimaryColor, fontSize = 16.sp, lineHeight = 22.sp)
                    )

                    // 联系方式输入框
                    ContactTextEdit(viewModel.contact, viewModel.showKeyboard)
                }
            }

            // 提交按钮
            CustomButton(
                modifier = Modifier
                    .padding(start = spacingSize, top = 10.dp, end = spacingSize, bottom = 20.dp)
                    .fillMaxWidth(),
                height = 59,
                text = getString2(if (isReport) Res.R.string.kd else Res.R.string.ee),
                isEnable = viewModel.btnEnable,
                backgroundColorDisabled = Color(0xFFD0D5E1),
                shadowColorDisabled = Color(0xFFE0E4ED),
                onClick = { viewModel.submit(context) }
            )

            // Reserves the navigation bar's inset height below the submit button, so the button
            // sits above the system bar.
            Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }

        // 加载对话框
        LoadingDialog(showDialog = viewModel.submitting, onUserClick = { })
    }
}

/**
 * A single-line contact field bound to the caller's TextFieldValue state. Setting showKeyboard to
 * false hides the soft keyboard. Gaining focus scrolls the field into view inside an enclosing
 * scroll container. topPadding is read as dp.
 */
@Composable
fun ContactTextEdit(
    value: MutableState<TextFieldValue>,
    showKeyboard: MutableState<Boolean>,
    topPadding: Int = 14
) {
    // The focus requester is attached to the outer Box, not to the text field. remember keeps this
    // requester, the bring-into-view requester and the coroutine scope stable across
    // recompositions.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    // 不需要键盘时收起键盘
    LaunchedEffect(showKeyboard.value) {
        // The effect restarts on each change of showKeyboard and also runs at first composition,
        // so an initial false hides the keyboard right away. A change to true does nothing here;
        // it neither shows the keyboard nor requests focus.
        if (!showKeyboard.value) {
            keyboardController?.hide()
            focusRequester.freeFocus()
        }
    }

    Box(
        modifier = Modifier
            .padding(top = topPadding.dp)
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .height(40.dp)
            .background(Color(0xFFF5F7F9))
            .focusRequester(focusRequester)
    ) {
        // KeyboardType.Phone only chooses the soft keyboard layout. onValueChange stores whatever
        // text arrives, with no length limit or character filtering.
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            modifier = Modifier
                .bringIntoViewRequester(bringIntoViewRequester)
                .onFocusChanged {
                    // 获得焦点时滚动到可见区域
                    if (it.isFocused) {
                        // bringIntoView suspends, so it is launched in the composition's scope,
                        // which is cancelled when the field leaves composition. Inside the page's
                        // verticalScroll, this scrolls the column until the field is visible.
                        scope.launch { bringIntoViewRequester.bringIntoView() }
                    }
                },
            textStyle = customTextStyle(color = TextPrimaryColor, fontSize = 14.sp, lineHeight = 20.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            cursorBrush = SolidColor(appTheme.primary),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.padding(horizontal = 18.dp).fillMaxSize(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Box(modifier = Modifier.padding(end = 10.dp).fillMaxWidth()) {
                        // The hint shows only while the text is empty. It shares the Box with
                        // innerTextField, so the two overlap at the start edge, and the first
                        // typed character makes the hint disappear.
                        if (value.value.text.isEmpty()) {
                            Text(
                                getString2(Res.R.string.yc),
                                style = customTextStyle(color = TextHintColor, fontSize = 14.sp, lineHeight = 20.sp)
                            )
                        }
                    }
                    innerTextField()
                }
            }
        )
    }
}
