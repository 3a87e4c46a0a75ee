/*
 * Renders one plan card on the home screen for a single subject category: an icon, the plan name
 * and a status button on top, with a progress strip below. The card's state comes from
 * HomePlanItemBean (session id, done-today flag, progress) and from a local isCached flag, which a
 * lifecycle observer refreshes on every resume, for CHINESE only. Tapping the top row and tapping
 * the button run the same decision chain, in this order: cached state, session id, progress, then
 * the edit page. The button's label and colors check the conditions in nearly the same order, so
 * what the button shows matches what a tap does.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tortetra.base.practiceType
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.util.getString2
import com.tortetra.muhome.R
import com.tortetra.muhome.ui.home.model.HomePlanItemBean
import com.tortetra.muhome.ui.home.vm.HomeViewModel
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.cardBackgroundColor
import com.tortetra.ui.theme.customTextStyleOf
import com.tortetra.ui.theme.textPrimaryColor

/**
 * Stateless apart from isCached: everything else is read from itemData and viewModel on each
 * recomposition, so any change to those shows up on the next recomposition.
 */
@Composable
fun CategoryItemView(
    modifier: Modifier = Modifier,
    category: CategoryType,
    viewModel: HomeViewModel,
    itemData: HomePlanItemBean
) {
    // Used as the DisposableEffect key. If the owner changes, the old observer is removed and a
    // new one is added to the new owner.
    val lifecycleOwner = LocalLifecycleOwner.current
    // This scope is tied to the composition. Any coroutine that startPractice launches in it is
    // cancelled when this card leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // 是否存在未检查的缓存
    val isCached = remember { mutableStateOf<Boolean>(false) }


    // 添加生命周期监听器
    DisposableEffect(lifecycleOwner) {
        // The observer is created inside the effect, so the exact instance that was added is the
        // one removed in onDispose.
        val lifecycleObserver = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // 当页面从其他页面返回时，更新状态
                when (event) {
                    // ON_RESUME fires when the screen comes back from another page. It is also
                    // replayed right after addObserver if the lifecycle is already resumed, so
                    // isCached is filled in on first display too, not only after navigation.
                    Lifecycle.Event.ON_RESUME -> {
                        // For any category other than CHINESE, isCached keeps its initial false.
                        // The cached branches of the label, colors and clicks can then never fire.
                        if (category == CategoryType.CHINESE) {
                            // Looks up a stored string keyed by the current avatarState value. Any
                            // non-empty stored string sets the flag; a missing or empty one clears
                            // it. For example, an empty stored string gives isNullOrEmpty() true,
                            // so isCached becomes false.
                            isCached.value =
                                !SPParamsUtil.getUncheckedQuestions(Interfaces.userProvider.avatarState.value)
                                    .isNullOrEmpty()
                        }
                    }

                    else -> {
                    }
                }
            }
        }

        // 添加生命周期观察者
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        // Removing the observer on dispose keeps a lifecycle that outlives this card from holding
        // on to it and writing to isCached.
        onDispose {
            // 移除生命周期观察者
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }



    // Three layers stack in this Box: a grey back card, the main card face, and the content column
    // on top.
    Box(
        modifier = modifier
    ) {
        // The grey layer is inset 5dp from the top, and the face layer below is inset 5dp from the
        // bottom. Only the bottom 5dp of grey stays visible under the face, as a strip along the
        // card's lower edge.
        Spacer(
            modifier = Modifier
                .padding(top = 5.dp)
                .clip(shape = RoundedCornerShape(8.dp))
                .background(Color(0xFFE0E4ED))
                .fillMaxSize()
        )
        // The face layer fills everything except the bottom 5dp, so the grey strip from the layer
        // above shows beneath it.
        Spacer(
            modifier = Modifier
                .padding(bottom = 5.dp)
                .clip(shape = RoundedCornerShape(8.dp))
                .background(cardBackgroundColor)
                .fillMaxSize()
        )
        // The top Row takes all height that the fixed 34dp bottom strip does not use.
        Column(modifier = Modifier.fillMaxSize()) {
            // The whole top row is a tap target. Its handler duplicates the button's onClick
            // below, so a change to one branch must be made in both places.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 18.dp)
                    .clickableNoRipple {
                        // 根据缓存状态导航到不同页面
                        if (isCached.value) {
                            // Only the cached branch writes the shared practiceType holder, and it
                            // does so before navigating. The other branches leave that value as it
                            // was.
                            practiceType.value = PracticeType.DAILY
                            // hasUnCheckCache is always passed as true here, because this branch
                            // runs only when isCached is true.
                            ZNavigator.navigateWithArguments(
                                "practice_photo_page",
                                mapOf("hasUnCheckCache" to true)
                            )

                        } else {
                            // A non-blank session id takes priority over progress. Even a plan
                            // with progress opens the web view while a session id is present.
                            if (!itemData.sessionId.isNullOrBlankText()) {
                                ZNavigator.navigateWithArguments(
                                    url = "local_webView_Page",
                                    argument = mapOf("webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                        "params" to LocalWebPageParams(
                                            sessionId = itemData.sessionId,
                                            showStatusBar = false,
                                            orientation = Orientation.Horizontal
                                        )
                                    )
                                )
                                // Returns only from the click lambda. It skips the progress and
                                // edit-page checks for this tap.
                                return@clickableNoRipple
                            }
                            // hasProgress() is read at tap time. A progress change that has not
                            // yet recomposed the card still picks the right branch.
                            if (itemData.hasProgress().value) {
                                // isGuideShown(GuideType.Daily) decides whether practice starts
                                // from inside the guide dialog's callback or directly. Both paths
                                // pass identical PracticeParams.
                                if (Interfaces.userProvider.isGuideShown(GuideType.Daily)) {
                                    // show() takes the start-practice lambda as the dialog's
                                    // callback. Practice therefore starts only when the dialog
                                    // invokes it, not at this line.
                                    GlobalDialogController.show(GlobalDialogContent.AppGuideDialogContent(
                                        GuideType.Daily
                                    ) {
                                        // courseDirectory is category.value, and kidId comes from
                                        // the view model at the moment the dialog callback runs.
                                        Interfaces.practiceProvider.startPractice(
                                            PracticeParams(
                                                categoryId = category.value,
                                                childId = viewModel.kidId,
                                                practiceType = PracticeType.DAILY,
                                                title = when (category) {
                                                    // CHINESE and ENGLISH each have their own practice
                                                    // name string. Every other category, MATH included,
                                                    // falls through to N1.
                                                    CategoryType.CHINESE -> getString2(R.string.I1)
                                                    CategoryType.ENGLISH -> getString2(R.string.L1)
                                                    else -> getString2(R.string.N1)
                                                }
                                            ), coroutineScope
                                        )
                                    })
                                    // Runs right after show() returns, without waiting for the
                                    // dialog to close or its callback to run.
                                    Interfaces.userProvider.markGuideShown(GuideType.Daily)
                                } else {
                                    // Starts the daily practice immediately, with no dialog. The
                                    // parameters are the same as in the dialog callback above.
                                    Interfaces.practiceProvider.startPractice(
                                        PracticeParams(
                                            categoryId = category.value,
                                            childId = viewModel.kidId,
                                            practiceType = PracticeType.DAILY,
                                            title = when (category) {
                                                CategoryType.CHINESE -> getString2(R.string.I1)
                                                CategoryType.ENGLISH -> getString2(R.string.L1)
                                                else -> getString2(R.string.N1)
                                            },
                                        ), coroutineScope
                                    )

                                }
                            } else {
                                // No progress yet: this opens the edit page with kidId, the
                                // current grade value and the category. The bottom strip's edit
                                // link opens the same page with the same arguments.
                                ZNavigator.navigateWithArguments(
                                    url = "child_practice_info_edit_page",
                                    argument = mapOf(
                                        "kidId" to viewModel.kidId,
                                        "grade" to viewModel.grade.value,
                                        "category" to category
                                    )
                                )
                            }

                        }
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is fixed at 60dp. contentDescription is an empty string.
                Image(
                    modifier = Modifier.size(60.dp),
                    painter = painterResource(
                        when (category) {
                            // MATH and the else branch use the same drawable, so any category not
                            // listed shows the MATH icon.
                            CategoryType.MATH -> R.mipmap.n
                            CategoryType.CHINESE -> R.mipmap.h
                            CategoryType.ENGLISH -> R.mipmap.j
                            else -> R.mipmap.n
                        }
                    ),
                    contentDescription = ""
                )
                // weight(1f) lets the name take the space between the icon and the 83dp button. A
                // null planName renders as an empty string.
                Text(
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .weight(1f),
                    text = itemData.planName ?: "",
                    style = customTextStyleOf(
                        color = if (itemData.isDoneToday().value) Color(0xFF8F8F8F) else textPrimaryColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,

                        )
                )
                // The label and the two colors are each picked by their own when-block. Their
                // checks run in the same order as the click handler, so the first matching state
                // wins.
                CustomButton(
                    Modifier
                        .width(83.dp),
                    30,
                    3,
                    8,
                    when {
                        // Precedence example: if isCached is true and a session id is also
                        // present, the label is u8, not L8.
                        isCached.value -> getString2(R.string.u8)
                        !itemData.sessionId.isNullOrBlankText() -> getString2(R.string.L8)
                        // isDoneToday changes only the label and colors. The click handler never
                        // checks it, so tapping a card that is done today with progress still
                        // starts practice.
                        itemData.isDoneToday().value -> getString2(R.string.p8)
                        // hasProgress has a label here but no case in either color block. A card
                        // with progress that is not done today uses the default colors, the same
                        // as a card with no progress.
                        itemData.hasProgress().value -> getString2(R.string.G1)
                        else -> getString2(R.string.T8)

                    },
                    customTextStyleOf(
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    when {
                        // This first color block and the one below it hold two paired shades for
                        // each state. Both blocks use identical conditions, so keep them in step
                        // when you add a state.
                        isCached.value -> Color(0xFFE9B51D)
                        !itemData.sessionId.isNullOrBlankText() -> Color(0xFFF27474)
                        itemData.isDoneToday().value -> Color(0xFF6FBFFB)
                        else -> appTheme.primaryColor
                    },
                    when {
                        // Second shade for each state, in the same precedence order as the first
                        // block.
                        isCached.value -> Color(0xFFFFCC38)
                        !itemData.sessionId.isNullOrBlankText() -> Color(0xFFFD8888)
                        itemData.isDoneToday().value -> Color(0xFF93D1FF)
                        else -> Color(0xFFA7A3F1)
                    }

                ) {
                    // Same chain as the top row's click handler above. Keep the two in sync.
                    if (isCached.value) {
                        practiceType.value = PracticeType.DAILY
                        ZNavigator.navigateWithArguments(
                            "practice_photo_page",
                            mapOf("hasUnCheckCache" to true)
                        )

                    } else {
                        if (!itemData.sessionId.isNullOrBlankText()) {
                            ZNavigator.navigateWithArguments(
                                url = "local_webView_Page",
                                argument = mapOf("webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                    "params" to LocalWebPageParams(
                                        sessionId = itemData.sessionId,
                                        showStatusBar = false,
                                        orientation = Orientation.Horizontal
                                    )
                                )
                            )
                            // Returns from the button's onClick lambda only.
                            return@CustomButton
                        }
                        if (itemData.hasProgress().value) {
                            // Same guide check as in the top row handler: when it reports true,
                            // practice starts from the dialog callback.
                            if (Interfaces.userProvider.isGuideShown(GuideType.Daily)) {
                                GlobalDialogController.show(GlobalDialogContent.AppGuideDialogContent(
                                    GuideType.Daily
                                ) {
                                    // Parameters match the top row's dialog path exactly.
                                    Interfaces.practiceProvider.startPractice(
                                        PracticeParams(
                                            categoryId = category.value,
                                            childId = viewModel.kidId,
                                            practiceType = PracticeType.DAILY,
                                            title = when (category) {
                                                CategoryType.CHINESE -> getString2(R.string.I1)
                                                CategoryType.ENGLISH -> getString2(R.string.L1)
                                                else -> getString2(R.string.N1)
                                            }


                                        ), coroutineScope
                                    )
                                })
                                // Marks the Daily guide right after the dialog is requested, as in
                                // the row handler.
                                Interfaces.userProvider.markGuideShown(GuideType.Daily)

                            } else {
                                // Direct start, used when isGuideShown reports false.
                                Interfaces.practiceProvider.startPractice(
                                    PracticeParams(
                                        categoryId = category.value,
                                        childId = viewModel.kidId,
                                        practiceType = PracticeType.DAILY,
                                        title = when (category) {
                                            CategoryType.CHINESE -> getString2(R.string.I1)
                                            CategoryType.ENGLISH -> getString2(R.string.L1)
                                            else -> getString2(R.string.N1)
                                        },

                                        ), coroutineScope
                                )

                            }
                        } else {
                            // Fallback when there is no cache, no session id and no progress.
                            ZNavigator.navigateWithArguments(
                                url = "child_practice_info_edit_page",
                                argument = mapOf(
                                    "kidId" to viewModel.kidId,
                                    "grade" to viewModel.grade.value,
                                    "category" to category
                                )
                            )
                        }
                    }
                }

            }
            // The bottom strip is inset 5dp from the bottom to line up with the face layer. Only
            // its bottom corners are rounded, to fit the face's rounded bottom edge.
            Row(
                modifier = Modifier
                    .padding(bottom = 5.dp)
                    .clip(
                        shape = RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 0.dp,
                            bottomEnd = 8.dp,
                            bottomStart = 8.dp
                        )
                    )
                    .background(Color(0xFFF5F7FB))
                    .fillMaxWidth()
                    .height(34.dp)
                    .padding(horizontal = 19.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // maxLines = 1 with ellipsis keeps the strip at its fixed 34dp height, however
                // long the progress text is.
                Text(
                    modifier = Modifier.weight(1f),
                    text = if (itemData.hasProgress().value) {
                        // progressText() is read only when hasProgress() is true. With no
                        // progress, the fixed V8 string is shown instead.
                        itemData.progressText().value
                    } else {
                        getString2(R.string.V8)

                    },
                    style = customTextStyleOf(
                        color = Color(0xFF9E9BB6),
                        fontSize = 12.sp
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The edit link appears only when progress exists. Without progress, the edit page
                // is reached through the main tap instead.
                if (itemData.hasProgress().value) {
                    Text(
                        modifier = Modifier
                            .clickableNoRipple {
                                // Passes the same kidId, grade and category map as the no-progress
                                // branch of the main tap, so both entry points open the edit page
                                // in the same state.
                                ZNavigator.navigateWithArguments(
                                    url = "child_practice_info_edit_page",
                                    argument = mapOf(
                                        "kidId" to viewModel.kidId,
                                        "grade" to viewModel.grade.value,
                                        "category" to category
                                    )
                                )

                            },
                        text = getString2(R.string.O1),
                        style = customTextStyleOf(
                            color = appTheme.primaryColor,
                            fontSize = 12.sp
                        )

                    )
                }
            }
        }

    }
}
