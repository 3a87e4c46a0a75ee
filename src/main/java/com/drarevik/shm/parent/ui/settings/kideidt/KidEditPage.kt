/*
 * Builds the screen for editing a child's profile: a card of avatar, nickname, gender, grade and
 * city rows, with nickname, grade and city sub-pages that slide in from the right over it. Every
 * screen here shares one KidEditViewModel. Its boolean states (nicknameDialogShown,
 * gradeEditShown, cityEditShown) decide which sub-page is visible, and its input states are seeded
 * by the home rows and read back by the sub-pages. The page calls refresh() on every ON_RESUME,
 * which includes the return from the avatar page it opens. With onlyGrade set, only the grade page
 * is composed, and closing it pops the navigation back stack.
 */
package com.drarevik.shm.parent.ui.settings.kideidt

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.placeholder
import com.drarevik.shm.parent.R
import com.tortetra.base.EditAvatarStatus
import com.tortetra.base.avatarEditStatus
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.common.extension.getCjkWeightedLength
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.backgroundWhite
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.pageBackground
import com.tortetra.ui.theme.tagBackground
import com.tortetra.ui.theme.textHint
import com.tortetra.ui.theme.textPrimary
import com.tortetra.ui.theme.textSecondary
import com.tortetra.ui.theme.titleColor
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * 孩子编辑页面
 */
@Composable
fun KidEditPage(
    kidId: String,
    onlyGrade: Boolean = false
) {
    // The fixed key "KidEditPage" makes viewModel() return any instance already stored under that
    // key in the current ViewModelStoreOwner. KidEditVMFactory, and with it kidId and onlyGrade,
    // is only used when no such instance exists yet.
    val viewModel: KidEditViewModel = viewModel(
        key = "KidEditPage",
        factory = KidEditVMFactory(kidId, onlyGrade)
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on lifecycleOwner, so a new owner removes the old observer in onDispose
    // and registers a fresh one. Without the removal, the observer would keep firing after the
    // page leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // An observer added while the owner is already resumed receives ON_RESUME straight
                // away. So refresh() runs once when the page first appears and again on every
                // later resume, such as coming back from the avatar page.
                viewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // In grade-only mode the home page and the other sub-pages are never composed, because the
    // early return skips the Box below.
    if (onlyGrade) {
        // 仅编辑年级时，年级页关闭后返回上一页
        LaunchedEffect(viewModel.gradeEditShown.value) {
            // The effect also runs on first composition, so this mode needs gradeEditShown to be
            // true when the page opens, or it pops at once. Later it pops when the grade page sets
            // gradeEditShown to false, for example from the discard dialog's cancel.
            if (!viewModel.gradeEditShown.value) {
                ZNavigator.popBackStack()
            }
        }
        GradeEditPage(viewModel)
        return
    }
    // Box children are drawn in order, so each sub-page below is stacked above KidEditHomePage and
    // covers it while visible.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        KidEditHomePage(viewModel)
        // The lambda { it } uses the full width as the start offset. The page therefore slides in
        // from the right edge and leaves the same way over 300 ms, with visibility following
        // nicknameDialogShown.
        AnimatedVisibility(
            visible = viewModel.nicknameDialogShown.value,
            enter = slideInHorizontally(animationSpec = tween(300)) { it },
            exit = slideOutHorizontally(animationSpec = tween(300)) { it }
        ) {
            NicknameEditPage(viewModel)
        }
        // This uses the same right-edge slide as the nickname page, driven by gradeEditShown.
        AnimatedVisibility(
            visible = viewModel.gradeEditShown.value,
            enter = slideInHorizontally(animationSpec = tween(300)) { it },
            exit = slideOutHorizontally(animationSpec = tween(300)) { it }
        ) {
            GradeEditPage(viewModel)
        }
        AnimatedVisibility(
            visible = viewModel.cityEditShown.value,
            enter = slideInHorizontally(animationSpec = tween(300)) { it },
            exit = slideOutHorizontally(animationSpec = tween(300)) { it }
        ) {
            // CityEditPage is shown while cityEditShown is true and receives the same view model
            // as the other sub-pages.
            CityEditPage(viewModel)
        }
    }
}

/**
 * Lists the profile fields in one white card on a grey backing that scrolls vertically. Tapping a
 * row navigates away (avatar), seeds and opens a sub-page (nickname), or calls a view model method
 * (gender, grade, city). Every value shown is read from view model state, so the rows recompose
 * when that state changes.
 */
@Composable
fun KidEditHomePage(
    viewModel: KidEditViewModel
) {
    // remember keeps the scroll position across recompositions of the card.
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .safeStatusBarsPadding()
    ) {
        // The back arrow pops the navigation back stack directly; this page installs no
        // BackHandler of its own.
        CommonTitleBar(
            title = Res.R.string.edit_kid_info.getString2(),
            backIcon = Res.R.mipmap.ic_back,
            backgroundColor = Color.Transparent,
            titleStyle = customTextStyle(
                color = titleColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 25.sp
            ),
            onBackClick = {
                ZNavigator.popBackStack()
            }
        )
        // The inner column's 4 dp bottom padding leaves a grey strip of this box visible under the
        // white card. clip comes before background, so both layers are rounded at 20 dp.
        // verticalScroll sits on this box, so the whole card scrolls when it is taller than the
        // space under the title bar.
        Box(
            modifier = Modifier
                .padding(start = spacingSize, top = 20.dp, end = spacingSize)
                .clip(RoundedCornerShape(20.dp))
                .fillMaxWidth()
                .background(Color(0xFFDFE5ED))
                .verticalScroll(scrollState)
        ) {
            Column(
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .fillMaxWidth()
                    .background(backgroundWhite)
                    .padding(start = 18.dp, top = 5.dp, end = 13.dp, bottom = 5.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp)
                        .clickableNoRipple {
                            // avatarEditStatus is shared state outside this page. It is reset to
                            // IDLE before navigating, so the avatar page starts from IDLE rather
                            // than from a status left by an earlier visit.
                            avatarEditStatus.value = EditAvatarStatus.IDLE
                            // Passes the child's id under the argument name "kidId" to the route
                            // "parent_setting_avatar_page"; both strings must match what that
                            // destination reads.
                            ZNavigator.navigateWithArguments(
                                "parent_setting_avatar_page",
                                mapOf("kidId" to viewModel.kidId)
                            )
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = Res.R.string.avatar.getString2(),
                        modifier = Modifier.weight(1f),
                        style = customTextStyle(
                            color = textPrimary,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    )
                    // While avatarUrl loads, the placeholder is the male default for gender 1 and
                    // the female default for any other gender value. crossfade then blends the
                    // loaded image in.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(viewModel.avatarUrl.value)
                            .placeholder(
                                if (viewModel.gender.intValue == 1) Res.R.mipmap.img_avatar_male_default
                                else Res.R.mipmap.img_avatar_female_default
                            )
                            .crossfade(true)
                            .build(),
                        contentDescription = "",
                        modifier = Modifier
                            .clip(CircleShape)
                            .size(40.dp)
                            .border(3.dp, Color(0xFFEAE8FF), CircleShape)
                    )
                    Image(
                        painter = painterResource(Res.R.mipmap.ic_arrow_right),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(start = 7.dp)
                            .size(20.dp)
                    )
                }
                // A 0.5 dp divider; the same spacer is repeated between each pair of rows.
                Spacer(
                    modifier = Modifier
                        .height(0.5.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFEBEBEB))
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp)
                        .clickableNoRipple {
                            // Seeds the editor with the saved nickname and a collapsed selection
                            // at its end, so "Abc" gives TextRange(3) and the cursor sits after
                            // the last character. This runs before the page is shown, so the field
                            // never first renders with text left from an earlier edit.
                            viewModel.nicknameInput.value = TextFieldValue(
                                text = viewModel.nicknameState.value,
                                selection = TextRange(viewModel.nicknameState.value.length)
                            )
                            viewModel.nicknameDialogShown.value = true
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = Res.R.string.nickname.getString2(),
                        modifier = Modifier.weight(1f),
                        style = customTextStyle(
                            color = textPrimary,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    )
                    // Shows the saved nicknameState, not the nicknameInput being edited.
                    Text(
                        text = viewModel.nicknameState.value,
                        style = customTextStyle(
                            color = textSecondary,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    )
                    Image(
                        painter = painterResource(Res.R.mipmap.ic_arrow_right),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .size(20.dp)
                    )
                }
                Spacer(
                    modifier = Modifier
                        .height(0.5.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFEBEBEB))
                )
                // The gender row itself has no click handler; only the two pill buttons react.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = Res.R.string.gender.getString2(),
                        modifier = Modifier.weight(1f),
                        style = customTextStyle(
                            color = textPrimary,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    )
                    // For the male pill, gender 1 gives a blue fill, white text and the selected
                    // icon; otherwise it uses tagBackground with hint-coloured text. Tapping it
                    // calls updateGender(1) even when 1 is already selected.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(13.dp))
                            .width(73.dp)
                            .height(26.dp)
                            .background(
                                if (viewModel.gender.intValue == 1) Color(0xFF85CCFF) else tagBackground
                            )
                            .clickableNoRipple { viewModel.updateGender(1) },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(
                                if (viewModel.gender.intValue == 1) R.mipmap.ic_male_selected
                                else R.mipmap.ic_male_normal
                            ),
                            contentDescription = "",
                            modifier = Modifier.size(20.dp)
                        )
                        Text(
                            text = Res.R.string.male.getString2(),
                            modifier = Modifier.padding(start = 2.dp),
                            style = customTextStyle(
                                color = if (viewModel.gender.intValue == 1) backgroundWhite else textHint,
                                fontSize = 16.sp,
                                lineHeight = 22.sp
                            )
                        )
                    }
                    // The female pill follows the same rules keyed on gender 2. Its start padding
                    // comes before clip and background, so the 10 dp gap to the male pill stays
                    // uncoloured.
                    Row(
                        modifier = Modifier
                            .padding(start = 10.dp, end = 4.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .width(73.dp)
                            .height(26.dp)
                            .background(
                                if (viewModel.gender.intValue == 2) Color(0xFFFDB7EC) else tagBackground
                            )
                            .clickableNoRipple { viewModel.updateGender(2) },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(
                                if (viewModel.gender.intValue == 2) R.mipmap.ic_female_selected
                                else R.mipmap.ic_female_normal
                            ),
                            contentDescription = "",
                            modifier = Modifier.size(20.dp)
                        )
                        Text(
                            text = Res.R.string.female.getString2(),
                            modifier = Modifier.padding(start = 2.dp),
                            style = customTextStyle(
                                color = if (viewModel.gender.intValue == 2) backgroundWhite else textHint,
                                fontSize = 16.sp,
                                lineHeight = 22.sp
                            )
                        )
                    }
                }
                Spacer(
                    modifier = Modifier
                        .height(0.5.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFEBEBEB))
                )
                // The grade row shows gradeName as it is and opens the grade page through
                // openGradeEdit().
                KidInfoTextRow(
                    text = Res.R.string.grade.getString2(),
                    content = viewModel.gradeName.value,
                    onClick = { viewModel.openGradeEdit() }
                )
                Spacer(
                    modifier = Modifier
                        .height(0.5.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFEBEBEB))
                )
                // A blank city name, including one made only of spaces, is replaced by the
                // city_unset string; any other value is shown unchanged.
                val cityName = viewModel.cityName.value
                KidInfoTextRow(
                    text = Res.R.string.city.getString2(),
                    content = if (cityName.isBlank()) Res.R.string.city_unset.getString2() else cityName,
                    onClick = { viewModel.openCityEdit() }
                )
            }
        }
    }
}

/**
 * Lays out a tappable label and value pair. The label takes all leftover width through weight(1f),
 * which pushes the value and the 20 dp arrow to the right edge. The whole 62 dp row is the click
 * target and calls onClick with no arguments.
 */
@Composable
private fun KidInfoTextRow(
    text: String,
    content: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            .clickableNoRipple { onClick.invoke() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier
                .weight(1f),
            text = text,
            style = customTextStyle(
                color = textPrimary,
                fontSize = 16.sp,
                lineHeight = 22.sp
            )
        )
        Text(
            text = content,
            style = customTextStyle(
                color = textSecondary,
                fontSize = 16.sp,
                lineHeight = 22.sp
            )
        )
        Image(
            painter = painterResource(Res.R.mipmap.ic_arrow_right),
            contentDescription = "",
            modifier = Modifier
                .padding(
                    start = 10.dp
                )
                .size(20.dp)
        )
    }
}

/**
 * Single-line nickname field bound to a caller-owned MutableState, which it both reads and
 * replaces on each edit, so the text outlives this composable. It caps the weighted length at 10
 * and shows a hint when empty, a clear icon when not, and a count such as "4/10". showKeyboard is
 * only read: when it turns false, the keyboard is hidden and focus is freed.
 */
@Composable
fun NickNameTextEdit(
    value: MutableState<TextFieldValue>,
    showKeyboard: MutableState<Boolean>,
    topMargin: Int = 28
) {

    // remember keeps one FocusRequester across recompositions, so the effect below asks for focus
    // on the same requester the modifier is attached to.
    val focusRequester = remember { FocusRequester() }
    // The controller may be null; the ?. call below then skips hiding the keyboard.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so focus is requested once each time the field enters composition, 100 ms
    // after the effect starts, not on every recomposition.
    LaunchedEffect(Unit) {
        delay(100)
        focusRequester.requestFocus()
    }
    // This runs when the key changes and on first composition. During the nickname page's
    // slide-out, the page is still composed while nicknameDialogShown is already false, so the
    // keyboard is hidden as the page leaves.
    LaunchedEffect(showKeyboard.value) {
        if (!showKeyboard.value) {
            keyboardController?.hide()
            focusRequester.freeFocus()
        }
    }

    // Fixed 54 dp height with topMargin (28 by default, an Int turned into dp here) above it; the
    // focus requester is attached to this wrapping Box.
    Box(
        modifier = Modifier
            .padding(top = topMargin.dp)
            .fillMaxWidth()
            .height(54.dp)
            .focusRequester(focusRequester)
    ) {
        val textStyle = customTextStyle(
            color = textPrimary,
            fontSize = 18.sp,
            lineHeight = 25.sp
        )
        BasicTextField(
            value = value.value,
            onValueChange = {
                if (it.text.getCjkWeightedLength() > 10) {
                    // Reached only when the new text is over 10 weighted units. The loop drops one
                    // Char from the end at a time and measures again, so a long paste is cut from
                    // the tail until getCjkWeightedLength() reports 10 or less.
                    var newText = it.text
                    while (newText.getCjkWeightedLength() > 10) {
                        newText = newText.substring(0, newText.length - 1)
                    }
                    // copy replaces only the text of the incoming value; input within the limit is
                    // stored exactly as received.
                    value.value = it.copy(text = newText)
                } else {
                    value.value = it
                }
            },
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text
            ),
            singleLine = true,
            cursorBrush = SolidColor(appTheme.primary),
            decorationBox = @Composable { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 13.dp, bottom = 13.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Both this hint box and the text box below reserve 60 dp on the right. This
                    // keeps them clear of the clear icon and counter, which are aligned to the end
                    // of the same Box.
                    Box(
                        modifier = Modifier
                            .padding(end = 60.dp)
                            .fillMaxWidth()
                    ) {
                        // The hint reads the shared state, so it shows whenever the stored text is
                        // empty, including right after the clear icon is tapped.
                        if (value.value.text.isEmpty()) {
                            Text(
                                text = Res.R.string.nickname_hint.getString2(),
                                modifier = Modifier.align(Alignment.CenterStart),
                                style = customTextStyle(
                                    color = textHint,
                                    fontSize = 18.sp,
                                    lineHeight = 25.sp
                                )
                            )
                        }
                    }
                    // Both boxes start at the same place in the parent Box, and this one is drawn
                    // later, so the editable text lies over the hint.
                    Box(
                        modifier = Modifier
                            .padding(end = 60.dp)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        innerTextField()
                    }
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterEnd),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        // The clear icon only shows when there is text. Tapping it writes a fresh
                        // empty TextFieldValue, which also puts the cursor at 0.
                        if (value.value.text.isNotEmpty()) {
                            Image(
                                painter = painterResource(R.mipmap.ic_input_clear),
                                contentDescription = "",
                                modifier = Modifier
                                    .size(19.dp)
                                    .clickableNoRipple {
                                        value.value = TextFieldValue("")
                                    })
                        }
                        // The counter uses the same getCjkWeightedLength as the cap, so after any
                        // edit through onValueChange it reads at most "10/10".
                        Text(
                            text = "${value.value.text.getCjkWeightedLength()}/10",
                            modifier = Modifier
                                .padding(start = 16.dp),
                            style = customTextStyle(
                                color = textHint,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        )
                    }
                }
            }
        )
    }
}

/**
 * Full-screen nickname editor stacked over the home page. System back and the back icon both call
 * onNicknameBack(). Save calls saveNickname(); only its colour reflects whether the input is empty
 * or unchanged. The field edits viewModel.nicknameInput, and nicknameDialogShown doubles as the
 * keyboard switch for NickNameTextEdit.
 */
@Composable
fun NicknameEditPage(
    viewModel: KidEditViewModel
) {

    // System back goes through the same onNicknameBack() as the back icon while this page is
    // composed.
    BackHandler {
        viewModel.onNicknameBack()
    }
    // The empty click handler on the full-size column gives blank areas a click target on this
    // layer, over the home rows drawn beneath it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clickableNoRipple { }
            .background(backgroundWhite)
            .safeStatusBarsPadding()
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(backgroundWhite),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = Res.R.string.nickname.getString2(),
                style = customTextStyle(
                    color = titleColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                )
            )
            // The Row fills the 44 dp title box and pushes its two children to the edges, while
            // the title drawn before it in the Box stays centred whatever their widths.
            Row(
                modifier = Modifier
                    .fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Image(
                    painter = painterResource(Res.R.mipmap.ic_back),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(
                            start = 12.dp,
                        )
                        .size(20.dp)
                        .clickableNoRipple { viewModel.onNicknameBack() }
                )
                // Save is drawn grey (0xFFC9C9C9) when the input is empty or equals nicknameState,
                // for example saved "Abc" and input "Abc"; otherwise it uses textSecondary.
                Text(
                    text = Res.R.string.save.getString2(),
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .clickableNoRipple {
                            // Tapping calls saveNickname() whatever colour the text has.
                            viewModel.saveNickname()
                        },
                    style = customTextStyle(
                        color =
                            if (viewModel.nicknameInput.value.text.isEmpty() || viewModel.nicknameInput.value.text == viewModel.nicknameState.value)
                                Color(0xFFC9C9C9) else textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    ),
                )
            }
        }
        // The field column takes the remaining width through weight(1f), leaving the fixed 57.33
        // by 86 dp image at the right.
        Row(
            modifier = Modifier
                .padding(
                    start = 20.dp,
                    top = 10.dp,
                    end = 20.dp
                )
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // nicknameDialogShown is passed as showKeyboard, so closing this page by setting
                // it to false also hides the keyboard.
                NickNameTextEdit(viewModel.nicknameInput, viewModel.nicknameDialogShown)
                Spacer(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .height(1.dp)
                        .background(Color(0xFFDFDFDF))
                        .fillMaxWidth()
                )
            }
            Image(
                painter = painterResource(Res.R.mipmap.img_nickname_edit),
                contentDescription = "",
                modifier = Modifier
                    .padding(start = 6.dp, top = 10.dp)
                    .width(57.33.dp)
                    .height(86.dp)
            )
        }
        // The dialog is bound to viewModel.nicknameDirty, and confirming calls saveNickname().
        // Cancelling only clears nicknameDialogShown, which closes the page and leaves
        // nicknameState as this page found it.
        CommonVerifyDialog(
            showDialog = viewModel.nicknameDirty,
            content = Res.R.string.nickname_discard_tip.getString2(),
            onConfirm = {
                viewModel.saveNickname()
            },
            onCancel = {
                viewModel.nicknameDialogShown.value = false
            }
        )
    }
}

/**
 * Grade picker drawn as bars whose heights rise 20 dp per index, with a pointer image above the
 * selected bar. Tapping a bar updates selectedGrade and selectedGradeIndex and restarts a hop
 * animation. Save opens the dialog bound to confirmDialogVisible, whose confirm calls saveGrade().
 * System back and the back icon call onGradeBack(); the discard dialog bound to
 * gradeConfirmVisible either leads on to that confirmation or closes the page.
 */
@Composable
fun GradeEditPage(
    viewModel: KidEditViewModel
) {

    BackHandler {
        viewModel.onGradeBack()
    }
    // The flag's value carries no meaning. It is flipped on each bar tap only to change the key of
    // the LaunchedEffect below and restart the hop. Starting at true still launches the effect
    // once on first composition, so the pointer hops when the page appears.
    var pathChanged by remember { mutableStateOf(true) }
    val density = LocalDensity.current
    // This is the peak height of the hop, 20 dp converted to pixels for the current density,
    // because the offset below is applied in pixels.
    val offsetY = with(density) { 20.dp.toPx() }
    // One duration in milliseconds drives both padding slides and the hop, so the pointer lands as
    // the hop ends.
    val animationDuration = 600
    // The pointer's start padding follows the bar start, index * 55.92 dp (a 45.92 dp bar plus a
    // 10 dp gap), so index 2 gives 111.84 dp. animateDpAsState slides from the old value to the
    // new one over 600 ms.
    val paddingStartAnimation by animateDpAsState(
        targetValue = (viewModel.selectedGradeIndex.intValue * 55.92).dp,
        animationSpec = tween(durationMillis = animationDuration),
        label = "paddingAnimation"
    )

    // The pointer's bottom padding is the selected bar's height plus 6 dp, so it floats 6 dp above
    // the bar top. Index 2 gives 2 * 20 + 75.31 + 6 = 121.31 dp over a 115.31 dp bar.
    val paddingEndAnimation by animateDpAsState(
        targetValue = (viewModel.selectedGradeIndex.intValue * 20 + 75.31 + 6).dp,
        animationSpec = tween(durationMillis = animationDuration),
        label = "paddingAnimation"
    )
    // remember keeps one Animatable across recompositions, so snapTo and animateTo act on a single
    // progress value from 0 to 1.
    val jumpProgress = remember { Animatable(0F) }
    LaunchedEffect(pathChanged) {
        // The snap to 0 comes first, so each restart begins the hop from the ground even when a
        // quick second tap cancelled the previous hop midway.
        jumpProgress.snapTo(0F)
        jumpProgress.animateTo(
            targetValue = 1F,
            animationSpec = tween(
                durationMillis = animationDuration
            ),
        )
    }
    // 抛物线跳跃偏移：起止为 0，中点达到最高
    val centerY = jumpProgress.value;
    // With h = offsetY, t = 0 or 1 gives 0, t = 0.5 gives -(4h * 0.25) = -h, and t = 0.25 gives
    // -0.75h. The minus sign makes the offset point up, since a positive y moves down.
    val offset = -(4 * offsetY * (centerY - centerY * centerY));

    // Like the nickname page, this column catches clicks on blank areas and is stacked over the
    // home page when opened from there.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundWhite)
            .clickableNoRipple {}
            .safeStatusBarsPadding()
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(backgroundWhite),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = Res.R.string.grade.getString2(),
                style = customTextStyle(
                    color = titleColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                )
            )
            Row(
                modifier = Modifier
                    .fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Image(
                    painter = painterResource(Res.R.mipmap.ic_back),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(
                            start = 12.dp,
                        )
                        .size(20.dp)
                        .clickableNoRipple { viewModel.onGradeBack() },

                    )
                // Save always opens confirmDialogVisible. Only its colour changes: grey when
                // gradeState equals selectedGrade, textSecondary otherwise.
                Text(
                    text = Res.R.string.save.getString2(),
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .clickableNoRipple {
                            viewModel.confirmDialogVisible.value = true
                        },
                    style = customTextStyle(
                        color =
                            if (viewModel.gradeState.intValue == viewModel.selectedGrade.intValue) Color(0xFFC9C9C9) else textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    ),
                )
            }
        }
        // The bar area sits in a 240 dp tall box aligned BottomStart, so all bars share a bottom
        // line and taller bars rise upward like steps.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 24.dp, top = 100.dp, end = 24.dp)
                    .fillMaxWidth()
                    .height(240.dp),
                contentAlignment = Alignment.BottomStart
            ) {
                // Bars are placed by padding inside one Box rather than by a Row. Bar i starts at
                // i * 55.92 dp and is i * 20 + 75.31 dp tall, so index 0 is 75.31 dp and index 3
                // is 135.31 dp. A bar is filled with the primary colour when its item.key equals
                // selectedGrade.
                viewModel.gradeOptions.forEachIndexed { index, item ->
                    Column(
                        modifier = Modifier
                            .padding(start = (index * 55.92).dp)
                            .clip(
                                RoundedCornerShape(
                                    topStart = 16.dp,
                                    topEnd = 16.dp,
                                    bottomEnd = 8.dp,
                                    bottomStart = 8.dp
                                )
                            )
                            .width(45.92.dp)
                            .height((index * 20 + 75.31).dp)
                            .background(
                                if (viewModel.selectedGrade.intValue == item.key) appTheme.primary
                                else Color(0x99CFD0FB)
                            )
                            .clickableNoRipple {
                                // The key and the index are set together. The pointer position
                                // comes from selectedGradeIndex, while bar colour and Save colour
                                // come from selectedGrade. Both must name the same entry of
                                // gradeOptions, or the pointer sits over a different bar than the
                                // coloured one.
                                viewModel.selectedGrade.intValue = item.key
                                viewModel.selectedGradeIndex.intValue = index
                                // Flipping the flag restarts the hop even when the same bar is
                                // tapped again, since the key still changes.
                                pathChanged = !pathChanged
                            },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Stacks the label vertically by putting a newline between characters, so
                        // "ABC" becomes "A\nB\nC". No newline follows the last character, so there
                        // is no empty line at the bottom.
                        val builder = StringBuilder()
                        item.value.forEachIndexed { i, c ->
                            builder.append(c)
                            if (i != item.value.length - 1) {
                                builder.append("\n") // 在字符之间添加换行符
                            }
                        }
                        // A lineHeight equal to fontSize, with includeFontPadding false, keeps the
                        // stacked characters tight inside the narrow bar.
                        Text(
                            text = builder.toString(),
                            style = customTextStyle(
                                color = if (viewModel.selectedGrade.intValue == item.key) Color.White else textSecondary,
                                fontSize = 16.sp,
                                lineHeight = 16.sp
                            ).copy(
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                }
                // The pointer shares the bottom-start box with the bars, so its animated paddings
                // measure from the same origin as the bar paddings. Alpha 0 while selectedGrade is
                // -1 hides it but keeps it in the layout.
                Image(
                    painter = painterResource(Res.R.mipmap.img_grade_pointer),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(start = paddingStartAnimation, bottom = paddingEndAnimation)
                        .offset {
                            // x stays 0 because horizontal movement comes from the animated start
                            // padding; roundToInt turns the pixel offset into the whole pixels
                            // IntOffset needs.
                            IntOffset(
                                x = 0,
                                y = offset.roundToInt()
                            )
                        }
                        .width(44.6.dp)
                        .height(55.dp)
                        .alpha(if (viewModel.selectedGrade.intValue != -1) 1F else 0F)
                )
            }
        }
        // This save confirmation is reached from Save and from the discard dialog below. Its
        // confirm calls saveGrade(), and its cancel adds no action of its own.
        CommonVerifyDialog(
            showDialog = viewModel.confirmDialogVisible,
            content = Res.R.string.grade_confirm_title.getString2(),
            warningText = Res.R.string.grade_confirm_content.getString2(),
            confirmText = Res.R.string.confirm.getString2(),
            onCancel = {},
            onConfirm = {
                viewModel.saveGrade()
            }
        )
        // The discard dialog's confirm opens the save confirmation instead of saving directly. Its
        // cancel clears gradeEditShown, which closes the page and, in grade-only mode, makes
        // KidEditPage pop the back stack.
        CommonVerifyDialog(
            showDialog = viewModel.gradeConfirmVisible,
            content = Res.R.string.grade_discard_tip.getString2(),
            onConfirm = {
                viewModel.confirmDialogVisible.value = true
            },
            onCancel = {
                viewModel.gradeEditShown.value = false
            }
        )
    }
}
