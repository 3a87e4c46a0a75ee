/*
 * Shows the screen where a parent picks a plan type for a child and sends each choice to the page
 * that creates it. PlanCreateChoosePage gets a view model keyed by kid id, reloads it on every
 * resume, and lists its groups as cards of items. Each item's button either shows a snackbar for
 * an existing plan or, inside runIfVip, opens a creation page chosen by plan type, subtype,
 * progress and subject. Items without progress instead set selectedItem and the refreshing flag on
 * the view model. That flag opens a dialog whose confirm calls openChildPracticeInfoEdit, which
 * reads selectedItem back, so both must be set before the dialog appears.
 */
package com.drarevik.shm.parent.plan.create

import Res.R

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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drarevik.shm.parent.plan.create.vms.PlanCreateChooseVMFactory
import com.drarevik.shm.parent.plan.create.vms.PlanCreateChooseViewModel
import com.drarevik.shm.parent.plan.create.vms.PlanTypeGroup
import com.drarevik.shm.parent.plan.create.vms.PlanTypeItem
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType
import com.tortetra.base.model.categoryTypeOf
import com.tortetra.base.util.runIfVip
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.colorPageBackground
import com.tortetra.ui.theme.colorTextPrimary
import com.tortetra.ui.theme.colorTitleText
import com.tortetra.ui.theme.colorWhite
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.themeColors
import com.tortetra.ui.widget.safeSystemBarsPadding
import com.tortetra.ui.widget.showSnackBar

import kotlinx.coroutines.launch

// Falls back to the current child when the selected kid is not among the user's children.
private fun openChildPracticeInfoEdit(planCreateChooseViewModel: PlanCreateChooseViewModel) {
        // The kid id comes from the view model, so this matches whichever child the page was
        // opened for.
        val currentKidId = planCreateChooseViewModel.resolveKidId()
        val childInfo =
            Interfaces.getUserProvider().getUserInfo()?.children?.firstOrNull { it.kidId == currentKidId }
                ?: Interfaces.getUserProvider().getCurrentKid()

        // When the kid is neither among the children nor the current kid, nothing is opened and
        // the dialog's confirm does nothing visible.
        if (childInfo != null) {
            // selectedItem is set by the item button just before the dialog is raised, so here it
            // holds the item the parent tapped.
            val subject = planCreateChooseViewModel.selectedItem?.subject
            // Maps the item's numeric subject to its category; a null or unmatched subject falls
            // back to CHINESE, so the edit page always gets a category.
            val category = when (subject) {
                CategoryType.CHINESE.value -> CategoryType.CHINESE
                CategoryType.ENGLISH.value -> CategoryType.ENGLISH
                CategoryType.MATH.value -> CategoryType.MATH
                else -> CategoryType.CHINESE
            }
            // Passes the child's own kidId and grade, taken from the user info found above rather
            // than from the view model.
            ZNavigator.navigateWithArguments(
                "child_practice_info_edit_page",
                mapOf(
                    "kidId" to childInfo.kidId,
                    "grade" to childInfo.grade,
                    "category" to category
                )
            )
        }
    }

/**
 * Builds and hosts the choose screen: a gradient header, the title bar, the group list, an error
 * overlay and the child-info dialog, stacked in that order inside one Box.
 */
@Composable
fun PlanCreateChoosePage(kidId: String? = "") {
    // The factory is rebuilt on every recomposition, but viewModel() only uses it when no instance
    // exists yet for the key.
    val factory = PlanCreateChooseVMFactory(kidId.orEmpty())
    // Keying by kid id gives each child its own view model, so switching kids does not reuse
    // another child's groups or state.
    val viewModel: PlanCreateChooseViewModel = viewModel(key = "plan_create_choose_$kidId", factory = factory)

    // Runs refresh on every resume, including the first one, so the list reflects plans created on
    // pages opened from here once the parent comes back.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        // Nothing needs undoing on pause or dispose, so the cleanup block is empty.
        onPauseOrDispose { }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorPageBackground)
        ,contentAlignment = Alignment.Center
    ) {
        // A 259dp gradient strip drawn first so the title bar and list sit on top of it.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(319.dp - 60.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0x99AEA8F9),
                            Color(0x99F5F7FB)
                        )
                    )
                )
        )
        // safeSystemBarsPadding keeps the title bar and list clear of the status and navigation
        // bars.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.fillMaxSize().safeSystemBarsPadding()
        ) {
            CommonTitleBar(
                title = getString2(R.string.plan_create_choose_title),
                backIcon = R.mipmap.ic_back,
                backgroundColor = Color.Transparent,
                titleStyle = customTextStyle(color = colorTitleText, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 25.sp),
                onBackClick = { ZNavigator.navigateBack() }
            )

            // The 20dp bottom padding leaves room after the last card.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 20.dp)
            ) {
                // Groups are keyed by group.key so each card keeps its place and state across
                // refreshes; duplicate keys would crash the list.
                items(
                    viewModel.groups,
                    key = { group -> group.key }
                ) { group ->
                    PlanCreateChooseGroupCard(group, viewModel)
                }
            }
        }

        // Drawn after the list so the error view covers it; retry calls loadData, not refresh.
        if (viewModel.showError.value) {
            NetErrorView(
                onBack = { ZNavigator.navigateBack() },
                onRetry = { viewModel.loadData() }
            )
        }

        // The dialog shows while viewModel.refreshing is true; it cannot be dismissed by tapping
        // outside or by a cancel button, so the only way out offered here is the confirm action.
        CommonVerifyDialog(
            showDialog = viewModel.refreshing,
            content = getString2(R.string.plan_create_choose_child_info_tip),
            confirmText = getString2(R.string.go_to_edit),
            showCancelButton = false,
            dismissOnClickOutside = false,
            onCancel = { },
            onConfirm = { openChildPracticeInfoEdit(viewModel) }
        )
    }
}

/**
 * Draws one group as a rounded purple-gradient card with a title row and the group's items stacked
 * beneath it.
 */
@Composable
private fun PlanCreateChooseGroupCard(group: PlanTypeGroup, viewModel: PlanCreateChooseViewModel) {
    // clip comes before background so the gradient is cut to the 10dp rounded corners; the last
    // padding insets the content inside the gradient.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFFC3C0F8),
                        Color(0xFFEDECFF)
                    )
                )
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier
                .padding(start = 10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = group.title,
                style = customTextStyle(color = colorWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 25.sp)
            )
            Image(
                painter = painterResource(id = R.mipmap.ic_plan_group_tag),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp, top = 2.dp)
                    .width(45.dp)
                    .height(14.dp)
            )
        }
        // Separates the title row from the first item.
        Spacer(modifier = Modifier.height(10.dp))
        // A 10dp gap goes between items only, not after the last one; a group with no items shows
        // just its title row.
        group.items.forEachIndexed { index, item ->
            PlanCreateChooseItem(item, viewModel)
            if (index != group.items.lastIndex) {
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Draws one plan type row with its title and a create button, and decides where a tap on that
 * button leads.
 */
@Composable
fun PlanCreateChooseItem(item: PlanTypeItem, viewModel: PlanCreateChooseViewModel, modifier: Modifier = Modifier) {
    // The scope belongs to this item's composition and is cancelled when the item leaves the
    // screen.
    val coroutineScope = rememberCoroutineScope()
    // The outer grey 80dp box shows through the inner row's 4dp bottom padding, giving each row a
    // grey bottom edge.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .height(80.dp)
            .background(color = Color(0xFFE0E4ED)),
        contentAlignment = Alignment.Center,
    ) {
        // The white row fills the box except for the bottom 4dp, with 20dp and 14dp side insets
        // for its content.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .padding(bottom = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxSize()
                .background(color = colorWhite)
                .padding(start = 20.dp, end = 14.dp)
        ) {
            // weight(1f) lets the title take all width left by the 89dp button; a long title is
            // cut to one line with an ellipsis.
            Text(
                text = item.tabTitle,
                style = customTextStyle(
                    color = colorTextPrimary,
                    fontSize = 16.sp,
                    letterSpacing = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The label, text colour and background all switch on item.existed: purple with white
            // text to create, grey when the plan already exists.
            CustomButton(
                modifier = Modifier.width(89.dp),
                height = 30,
                text = if (!item.existed)  {
                    getString2(R.string.plan_create_choose_create)
                } else {
                    getString2(R.string.plan_create_choose_created)
                },
                textStyle = customTextStyle(
                    color = if (!item.existed) {
                        colorWhite
                    } else {
                        Color(0xFFA8AEBC)
                    },
                    fontSize = 14.sp,
                    letterSpacing = 20.sp,
                    fontWeight = FontWeight.Bold,
                ),
                backgroundColor = if (!item.existed) {
                    Color(0xFFA7A3F1)
                } else {
                    Color(0xFFE0E4ED)
                },
                onClick = {
                    if (!item.existed) {
                        // All routes for a new plan run inside runIfVip with the resolved kid id.
                        runIfVip(viewModel.resolveKidId()) {
                            // Exam vocabulary plans are routed by subtype, ahead of the progress
                            // and subject checks below.
                            if (PlanType.isExamVocabPlan(item.planType)) {
                                // Only subtypes 1 and 2 navigate; a null or other subtype makes
                                // the tap do nothing.
                                if ((1..2).contains(item.planSubtype)) {
                                    ZNavigator.navigateWithArguments(
                                        when (item.planSubtype) {
                                            // The LEARNING subtype opens the learn page; the other
                                            // value in the range opens the review page.
                                            ExamVocabPlanSubtype.LEARNING.type -> "parent_ket_learn_plan_create_page"
                                            else -> "parent_ket_review_plan_create_page"
                                        },
                                        mapOf(
                                            "kidId" to viewModel.resolveKidId(),
                                            "planType" to item.planType
                                        )
                                    )
                                }
                            } else {
                                // hasProgress is nullable, so both false and null take this
                                // branch.
                                if (item.hasProgress != true) {
                                    // selectedItem must be stored before the dialog opens, because
                                    // the dialog's confirm reads it to pick the category.
                                    viewModel.selectedItem = item
                                    // Raising this flag is what shows the child-info dialog in
                                    // PlanCreateChoosePage.
                                    viewModel.refreshing.value = true
                                } else if (item.planType == null || item.planType != PlanType.WEAK.type) {
                                    // The subject picks the category passed to the create page.
                                    when (item.subject) {
                                        CategoryType.CHINESE.value -> {
                                            ZNavigator.navigateWithArguments(
                                                "parent_plan_create_page",
                                                mapOf("categoryType" to CategoryType.CHINESE, "kidId" to viewModel.resolveKidId())
                                            )
                                        }

                                        CategoryType.MATH.value -> {
                                            ZNavigator.navigateWithArguments(
                                                "parent_plan_create_page",
                                                mapOf("categoryType" to CategoryType.MATH, "kidId" to viewModel.resolveKidId())
                                            )
                                        }

                                        CategoryType.ENGLISH.value -> {
                                            ZNavigator.navigateWithArguments(
                                                "parent_plan_create_page",
                                                mapOf("categoryType" to CategoryType.ENGLISH, "kidId" to viewModel.resolveKidId())
                                            )
                                        }

                                        else -> {
                                            // An unmatched or null subject still opens the create
                                            // page, but with only the kid id and no category.
                                            ZNavigator.navigateWithArguments(
                                                "parent_plan_create_page",
                                                mapOf("kidId" to viewModel.resolveKidId())
                                            )

                                        }
                                    }
                                } else {
                                    // The WEAK plan type opens the error-book create page instead.
                                    ZNavigator.navigateWithArguments(
                                        "parent_err_book_plan_create_page",
                                        mapOf(
                                            "categoryType" to categoryTypeOf(item.subject ?: 1),
                                            "kidId" to viewModel.resolveKidId()
                                        )
                                    )
                                }
                            }
                        }
                    } else {
                        // showSnackBar is called inside a coroutine launched from the item's
                        // scope, so it needs no scope of its own.
                        coroutineScope.launch {
                            showSnackBar(getString2(R.string.plan_create_choose_existed_tip))
                        }
                    }
                }
            )
        }
    }
}
