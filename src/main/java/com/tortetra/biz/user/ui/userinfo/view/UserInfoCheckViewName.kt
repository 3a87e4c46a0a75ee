/*
 * Renders a scrollable profile step where the user types a nickname, picks one of two options from
 * a pair of pressable buttons, and then sees the section drawn by UserInfoCheckViewArea. All input
 * state lives in UserInfoCheckViewModel. The nickname field writes viewModel.nicknameInput, and
 * both the outer boxes and each SexSelectButton write viewModel.selectedIndex, so every part
 * redraws from that one index. NicknameTextEdit limits input by CJK-weighted length and shows a
 * snackbar when it trims. isChineseOnly is a standalone check that accepts only characters in the
 * basic CJK ideograph range.
 */
package com.tortetra.biz.user.ui.userinfo.view

import Res.R
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import com.tortetra.common.extension.getCjkWeightedLength
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.primaryText
import com.tortetra.ui.theme.textDisabled
import com.tortetra.ui.widget.showSnackBar
import kotlinx.coroutines.launch

/**
 * 识别名称
 */
@Composable
fun UserInfoCheckViewName(modifier: Modifier = Modifier, viewModel: UserInfoCheckViewModel) {
    // selectedIndex is read below as both intValue and value. Both name the same state, so a write
    // through either one redraws the buttons and badges.
    val selectedIndex = viewModel.selectedIndex
    val scrollState = rememberScrollState()

    Column (
        modifier = modifier.padding(start = 24.dp,end = 24.dp, top = 26.dp).verticalScroll(scrollState),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            getString2(R.string.Af),
            style = customTextStyle(primaryText(), 28.sp, lineHeight = 40.sp)
        )
        Text(
            getString2(R.string.of),
            modifier = Modifier.padding(top = 20.dp),
            style = customTextStyle( Color(0xFF797979), 18.sp, lineHeight = 28.sp)
        )
        // The field edits viewModel.nicknameInput in place, and only values within the length
        // limit are ever stored there.
        NicknameTextEdit(viewModel.nicknameInput, viewModel.secondaryInput)
        // 性别
        Row(
            modifier = Modifier.padding(top = 30.dp).fillMaxWidth().height(70.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Each 157dp-wide box is a hit target for one option: tapping it stores 0 for the
            // first and 1 for the second. The button inside also sets the same index on its own
            // tap, so either path ends in the same state.
            Box(
                modifier = Modifier.width(157.dp).height(70.dp).clickableNoRipple {
                    selectedIndex.intValue = 0
                },
                contentAlignment = Alignment.BottomStart
            ) {
                // Here selected = true marks this as the index-0 button, not whether it is
                // currently chosen. The button compares that against selectedIndex itself.
                SexSelectButton(modifier.fillMaxWidth(), 57, selected = true, selectedIndex = selectedIndex) // 选中的按钮
                // The badge is drawn only over the chosen option. It is padded 121dp from the
                // start and 34dp up from the bottom, so the 36dp icon ends flush with the 157dp
                // width and the 70dp height.
                if (selectedIndex.value == 0) {
                    Image(
                        painter = painterResource(com.tortetra.biz.user.R.mipmap.n), // 对应你的资源图片
                        contentDescription = "",
                        modifier = Modifier.padding(start = 121.dp, bottom = 34.dp).size(36.dp) // 图标大小
                    )
                }
            }
            Box(
                modifier = Modifier.width(157.dp).height(70.dp).clickableNoRipple {
                    selectedIndex.intValue = 1
                },
                contentAlignment = Alignment.BottomStart
            ) {
                // Here selected = false marks this as the index-1 button.
                SexSelectButton(modifier.fillMaxWidth(), 57, selected = false, selectedIndex = selectedIndex) // 选中的按钮
                if (selectedIndex.value == 1) {
                    Image(
                        painter = painterResource(com.tortetra.biz.user.R.mipmap.q), // 对应你的资源图片
                        contentDescription = "",
                        modifier = Modifier.padding(start = 121.dp, bottom = 34.dp).size(36.dp) // 图标大小
                    )
                }
            }
        }
        UserInfoCheckViewArea(viewModel, Modifier.padding(top = 30.dp, bottom = 24.dp))
    }
}

@Composable
fun NicknameTextEdit(value : MutableState<TextFieldValue> , lastInputName : MutableState<TextFieldValue>){
    // The requester is remembered so the same instance stays attached to the box across
    // recompositions.
    val focusRequester by remember { mutableStateOf(FocusRequester()) }
    val isFocused = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier.padding(top = 50.dp).clip(RoundedCornerShape(16.dp)).fillMaxWidth().height(54.dp).background(
            Color(0xFFF5F7F9)
        ).focusRequester(focusRequester).onFocusChanged {
            isFocused.value = it.isFocused
        },
        contentAlignment = Alignment.TopStart
    ) {
        // onValueChange receives the whole proposed value. Any value whose weighted length is
        // above 10 is cut back before it reaches the state, so the field never shows more than the
        // limit.
        BasicTextField(
            value = value.value,
            onValueChange = {
                newText ->
                if (newText.text.getCjkWeightedLength() > 10) {
                    // 超长时逐字截断到上限以内
                    var trimmedText = newText.text
                    // Each pass drops one char from the end and measures again, so the result is
                    // the longest prefix whose weighted length is at most 10. For example, a paste
                    // measuring 13 loses tail characters until the measure falls to 10 or below.
                    while (trimmedText.getCjkWeightedLength() > 10) {
                        trimmedText = trimmedText.substring(0 , trimmedText.length - 1)
                    }
                    // copy keeps the selection and composition from newText while swapping in the
                    // shortened text.
                    value.value = newText.copy(text = trimmedText)
                    // The loop exits only once the measure is within 10, so this check holds
                    // whenever trimming ran, and the warning appears on each trimmed edit.
                    if (value.value.text.getCjkWeightedLength() <= 10) {
                        // showSnackBar is launched in the remembered scope because onValueChange
                        // is not a suspend context.
                        scope.launch {
                            showSnackBar(getString2(R.string.sf))
                        }
                    }
                } else {
                    // Edits within the limit are stored unchanged, including cursor and selection.
                    value.value = newText
                }
            },
            textStyle = customTextStyle(primaryText(), 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true,
            cursorBrush = SolidColor(getAppTheme().primary),
            decorationBox = {
                innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 16.dp),
                    contentAlignment = Alignment.TopStart
                ){
                    Box(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The hint shows only while the text is empty. It is drawn in the same box
                        // before innerTextField, so the cursor sits over it.
                        if (value.value.text.isEmpty()) {
                            Text(
                                getString2(R.string.D2),
                                modifier = Modifier.align(alignment = Alignment.CenterStart),
                                style = customTextStyle(  Color(0xFFC8C9CF), 16.sp)
                            )
                        }
                        innerTextField()
                    }
                }
            },
        )
    }
}

@Composable
fun SexSelectButton(
    modifier: Modifier =  Modifier,
    size : Int,
    topOffset: Int = 3,
    cornerRadius: Int = 16,
    selected: Boolean = true,
    selectedIndex: MutableState<Int>
) {
    // isPress is true only while a pointer is held on this button, and it drives the face offset
    // below.
    var isPress by remember { mutableStateOf(false) }
    // With the default topOffset of 3, the face rests 13dp from the top and slides to 16dp over
    // 200ms while pressed, which matches the base layer's top padding. It slides back on release.
    val dpPress by animateDpAsState(
        targetValue = if (isPress) (topOffset + 13).dp else 13.dp,
        animationSpec = tween(durationMillis = 200),
        label = ""
    )
    Box(
        modifier = modifier.height(size.dp).pointerInput(Unit) {
            // onPress handles only the pressed look. onTap, which fires only when a press ends as
            // a tap, writes 0 for the index-0 button and 1 for the other.
            detectTapGestures(
                onPress = {
                    isPress = true
                    try {
                        // This suspends until the pointer lifts or the gesture is canceled. The
                        // finally block resets isPress even when the coroutine is canceled, so the
                        // face cannot stay pressed.
                        awaitPointerEventScope {
                            waitForUpOrCancellation()
                        }
                    } finally {
                        isPress = false
                    }
                },
                onTap = {
                    selectedIndex.value = if (selected) 0 else 1
                }
            )
        },
        contentAlignment = Alignment.TopStart
    ) {
        // Base layer: fixed at topOffset + 13dp, 153dp wide and size - topOffset tall, which is
        // 54dp for size 57. It shows a darker blue or pink when this button's index is chosen, and
        // grey otherwise.
        Spacer (
            modifier = Modifier.padding(top = (topOffset + 13).dp).clip(RoundedCornerShape(cornerRadius.dp)).width(153.dp).height((size - topOffset).dp).background(
                if ( selectedIndex.value == (if (selected) 0 else 1) ) {
                    if (selected) Color(0xFF64B2EA) else Color(0xFFFE94DF)
                } else {
                    Color(0xFFD6D9DD)
                }
            )
        ) // 底部区域
        // Face layer: the same size as the base but placed at the animated offset, with lighter
        // matching colors. At rest it sits topOffset dp higher, so a strip of the base shows below
        // it.
        Box(
            modifier = Modifier.padding(top = dpPress).clip(RoundedCornerShape(cornerRadius.dp)).background(
                if ( selectedIndex.value == (if (selected) 0 else 1) ) {
                    if (selected) Color(0xFF85CCFF) else Color(0xFFFFB3EF)
                } else {
                    Color(0xFFF5F7F9)
                }
            ).width(153.dp).height((size - topOffset).dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Four icons are used: one pair for the index-0 button and one pair for the
                // index-1 button. Each button picks its chosen or unchosen variant from
                // selectedIndex.
                Image(
                    painter = painterResource(
                        if (selected) (if (selectedIndex.value == 0) com.tortetra.biz.user.R.mipmap.l else com.tortetra.biz.user.R.mipmap.m) else (if (selectedIndex.value == 1) com.tortetra.biz.user.R.mipmap.o else com.tortetra.biz.user.R.mipmap.p)
                    ), // 对应你的资源图片
                    contentDescription = "",
                    modifier = Modifier.size(18.dp) // 图标大小
                )
                // The label turns white when this button's index is chosen and uses textDisabled
                // otherwise.
                Text(
                    if (selected) getString2(R.string.wf) else getString2(R.string.xf),
                    modifier = Modifier.padding(start = 6.dp),
                    style = customTextStyle(
                        if ( selectedIndex.value == (if (selected) 0 else 1) ) Color.White else textDisabled(), 16.sp
                    ),
                )
            }
        }
    }
}

fun isChineseOnly(text: String): Boolean {
    // Empty input counts as passing.
    if (text.isEmpty()) return true
    // 只允许中文字符
    val regex = "^[\\u4E00-\\u9FFF]+\$".toRegex()
    // The pattern accepts only ideographs from U+4E00 to U+9FFF, so digits, letters, spaces and
    // CJK punctuation all fail: 中文 passes, 中文a does not. The regex is compiled on every call.
    return regex.matches(text)
}
