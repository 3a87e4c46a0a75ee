/*
 * Builds the first plan-creation step and the shared page frame used around each step. The frame
 * is a scrollable page with a cropped header image, a bottom button row that stays in place, an
 * optional refresh-status pill, and a top bar whose background fades in as the page scrolls.
 * PlanCreateStep1 reads the category and current selections from the controller and chooses which
 * option groups to show. Each option click calls back into the controller, and the next
 * composition reads the selections back from it. Every composable here reads fonts, refresh
 * status, readiness and navigation from the same controller instance.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.shareUiDisableOverscrollForCurrentPlatform
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.views.CommonButton
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_create_plan_header
import zalretia.shareui.generated.resources.share_ui_create_plan_next
import zalretia.shareui.generated.resources.share_ui_create_plan_refresh_failed
import zalretia.shareui.generated.resources.share_ui_create_plan_refresh_pending
import zalretia.shareui.generated.resources.share_ui_err_book_textbook
import zalretia.shareui.generated.resources.share_ui_ic_back

/**
 * Chooses the option groups for the category. For Math, the textbook header is hidden; after the
 * practice-range group it shows either mistake period plus error rate (HighRateErr) or knowledge
 * types. For other categories, practice range and knowledge types always show, and mistake period
 * plus wrong count are added only for HighRateErr. Passing a null secondaryText means only the
 * primary "next" button appears.
 */
@Composable
fun PlanCreateStep1(
    controller: ShareUiPlanCreateController,
    modifier: Modifier = Modifier
) {
    // Computed once per composition so the header and content lambdas agree on which layout to
    // use.
    val isMathCategory = controller.category == ShareUiErrNotebookCategory.Math
    val title = planCreateTitle(controller.category)
    val primaryText = stringResource(Res.string.share_ui_create_plan_next)

    // The primary button moves to the next step through the controller, subject to the scaffold's
    // readiness check.
    PlanCreateStepScaffold(
        controller = controller,
        title = title,
        subtitle = "",
        primaryText = primaryText,
        onPrimaryClick = controller::nextStep,
        modifier = modifier,
        secondaryText = null,
        header = {
            if (!isMathCategory) {
                // Textbook label and a fixed 185dp dropdown, shown only for non-Math categories.
                Row(
                    modifier = Modifier
                        .padding(start = 36.dp, top = 2.dp, end = 36.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(Res.string.share_ui_err_book_textbook),
                        style = planCreateTextStyle(
                            controller = controller,
                            fontSize = 12.sp,
                            color = Color(0xFF333333),
                            lineHeight = 17.sp
                        )
                    )
                    PlanCreateTextbookDropdown(
                        controller,
                        Modifier
                            .padding(start = 8.dp)
                            .height(32.dp)
                            .width(185.dp)
                    )
                }
                // Separates the textbook row from the step tips that the scaffold draws right
                // after the header.
                Spacer(Modifier.height(15.dp))
            }
        },
        content = {
            if (isMathCategory) {
                // The highlighted option is matched by the plan type's enum name, so the
                // practice-range option ids must equal those names. For example, a selected
                // HighRateErr gives selectedIds = {"HighRateErr"}.
                PlanCreateOptionsGroup(
                    controller,
                    controller.practiceRangeGroup,
                    selectedOptionIds = setOf(controller.selectedPlanType.name)
                ) {
                    controller.selectPracticeRangeOption(it.id)
                }
                // Read after the range group is drawn, so choosing another range option switches
                // which groups appear below it.
                if (controller.selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr) {
                    PlanCreateOptionsGroup(
                        controller,
                        controller.mistakeTimePeriodGroup,
                        selectedOptionIds = setOf(controller.selectedMistakeTimePeriodKey)
                    ) {
                        controller.selectMistakeTimePeriodOption(it.id)
                    }
                    PlanCreateOptionsGroup(
                        controller,
                        controller.errorRateGroup,
                        selectedOptionIds = setOf(controller.selectedErrorRateKey)
                    ) {
                        controller.selectErrorRateOption(it.id)
                    }
                } else {
                    // Knowledge types allow several choices: clicks toggle an id, and every
                    // selected id is highlighted.
                    PlanCreateOptionsGroup(
                        controller,
                        controller.knowledgeTypeGroup,
                        selectedOptionIds = controller.selectedKnowledgeTypeIds.toSet()
                    ) {
                        controller.toggleKnowledgeTypeOption(it.id)
                    }
                }
            } else {
                // Non-Math categories show practice range and knowledge types regardless of the
                // plan type.
                PlanCreateOptionsGroup(
                    controller,
                    controller.practiceRangeGroup,
                    selectedOptionIds = setOf(controller.selectedPlanType.name)
                ) {
                    controller.selectPracticeRangeOption(it.id)
                }
                PlanCreateOptionsGroup(
                    controller,
                    controller.knowledgeTypeGroup,
                    selectedOptionIds = controller.selectedKnowledgeTypeIds.toSet()
                ) {
                    controller.toggleKnowledgeTypeOption(it.id)
                }
                // In this branch HighRateErr adds a wrong-count group, where the Math branch uses
                // an error-rate group instead.
                if (controller.selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr) {
                    PlanCreateOptionsGroup(
                        controller,
                        controller.mistakeTimePeriodGroup,
                        selectedOptionIds = setOf(controller.selectedMistakeTimePeriodKey)
                    ) {
                        controller.selectMistakeTimePeriodOption(it.id)
                    }
                    PlanCreateOptionsGroup(
                        controller,
                        controller.wrongCountGroup,
                        selectedOptionIds = setOf(controller.selectedWrongCountKey)
                    ) {
                        controller.selectWrongCountOption(it.id)
                    }
                }
            }
        }
    )
}

/**
 * A Column gives the weighted scroll area all the height the bottom button row leaves free. The
 * outer Box then draws the refresh pill and the top bar on top, in that order, so the top bar is
 * drawn last. The caller's header and content slots sit in the scroll area around the controller's
 * tips for the current step.
 */
@Composable
fun PlanCreateStepScaffold(
    controller: ShareUiPlanCreateController,
    title: String,
    subtitle: String,
    primaryText: String,
    onPrimaryClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryText: String? = null,
    onSecondaryClick: () -> Unit = controller::onBackClick,
    primaryContainerColor: Color = Color(0xFFA7A3F1),
    primaryContentColor: Color = Color(0xFF9087F2),
    secondaryContainerColor: Color = Color(0xFFA7A3F1),
    secondaryContentColor: Color = Color(0xFF9087F2),
    header: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // The same scroll state drives the scrolling and the top-bar fade, so the alpha follows the
    // actual scroll offset.
    val scrollState = rememberScrollState()
    // Worked example: at density 2.5, 40dp is 100px, so a 50px scroll gives alpha 0.5 and anything
    // past 100px is clamped to 1.
    val density = LocalDensity.current
    // Top bar background fades in over the first 40dp of scrolling
    val scrollProgress = (scrollState.value / with(density) { 40.dp.toPx() }).coerceIn(0f, 1f)
    val shouldDisableOverscroll = shareUiDisableOverscrollForCurrentPlatform()

    Box(
        modifier = modifier.fillMaxSize()
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Providing null removes the overscroll effect inside the scroll area; otherwise
                // the inherited factory is passed through unchanged.
                CompositionLocalProvider(
                    LocalOverscrollFactory provides if (shouldDisableOverscroll) {
                        null
                    } else {
                        LocalOverscrollFactory.current
                    }
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                    ) {
                        // The image and the column below share the scrolling Box, so the header
                        // scrolls away together with the content.
                        Image(
                            painter = painterResource(Res.drawable.share_ui_create_plan_header),
                            contentDescription = "",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(409.dp),
                            contentScale = ContentScale.Crop
                        )

                        // Starting at 263dp makes the content overlap the bottom 146dp of the
                        // 409dp header image.
                        Column(
                            modifier = Modifier
                                .padding(
                                    top = 263.dp
                                )
                                .fillMaxWidth()
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                // Drawing order is caller header, step tips, then caller content.
                                header()
                                PlanCreateStepTips(
                                    controller = controller,
                                    currentStep = controller.currentStep
                                )
                                content()
                            }
                        }
                    }
                }
            }

            // Placed outside the weighted scroll area, so the buttons stay at the bottom above the
            // navigation bar. The gap widens from 12dp to 30dp when a secondary button is present.
            Row(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(
                        start = 16.dp,
                        top = 14.dp,
                        end = 16.dp,
                        bottom = 15.dp
                    )
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (secondaryText == null) 12.dp else 30.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Starts as true but is overwritten with the controller's readiness on every
                // composition before the button reads it. The same state object is handed to
                // CommonButton as its enabled state.
                val currentSelectionReady = remember {
                    mutableStateOf(true)
                }
                currentSelectionReady.value = controller.isCurrentSelectionReady()
                // The secondary button appears only for non-null text and takes an equal weighted
                // share of the row width with the primary button.
                secondaryText?.let { text ->
                    PlanCreateSecondaryButton(
                        controller = controller,
                        text = text,
                        modifier = Modifier.weight(1f),
                        containerColor = secondaryContainerColor,
                        contentColor = secondaryContentColor,
                        onClick = onSecondaryClick,
                    )
                }
                // The primary button always shows and uses the controller's resolved font family
                // for its label.
                CommonButton(
                    Modifier.weight(1f),
                    56,
                    4,
                    16,
                    text = primaryText,
                    textStyle = commonTextStyle(
                        Color.White,
                        16.sp,
                        FontWeight.Medium,
                        fontFamily = controller.resolvedFontFamily
                    ),
                    foregroundColor = primaryContentColor,
                    backgroundColor = primaryContainerColor,
                    enableState = currentSelectionReady,
                    onClick = { onPrimaryClick() }
                )
            }
        }

        // Shown while a refresh is pending or has failed, lifted 84dp above the navigation-bar
        // padding so it sits above the button row.
        if (controller.isRefreshPending || controller.isRefreshFailed) {
            PlanCreateRefreshStateTip(
                controller = controller,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 84.dp)
            )
        }
        // Only the top bar's background follows scrollProgress; the title text and back icon are
        // drawn without that alpha.
        PlanCreateTopBar(
            controller = controller,
            title = title,
            titleAlpha = scrollProgress,
            backClick = controller::onBackClick
        )
    }
}


/**
 * Uses the same white medium text style as the primary button, and passes no enabled state, so
 * CommonButton's own default applies.
 */
@Composable
private fun PlanCreateSecondaryButton(
    controller: ShareUiPlanCreateController,
    text: String,
    modifier: Modifier = Modifier,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    val style = commonTextStyle(
        Color.White,
        16.sp,
        FontWeight.Medium,
        fontFamily = controller.resolvedFontFamily
    )
    CommonButton(
        modifier
            .height(56.dp),
        56,
        4,
        16,
        text = text,
        textStyle = style,
        foregroundColor = contentColor,
        backgroundColor = containerColor,
        onClick = { onClick() }
    )
}

/**
 * The background colour's alpha comes from titleAlpha, from fully transparent at 0 to opaque at 1.
 * Status-bar padding is applied before the 48dp height, so the bar's content sits below the status
 * bar.
 */
@Composable
fun PlanCreateTopBar(
    controller: ShareUiPlanCreateController,
    title: String?,
    titleAlpha: Float,
    modifier: Modifier = Modifier,
    backClick: () -> Unit = controller::onBackClick
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFB0A9FF).copy(alpha = titleAlpha))
            .statusBarsPadding()
            .height(48.dp),
        contentAlignment = Alignment.Center
    ) {
        // The 44dp-wide full-height hit area on the left is much larger than the 18dp icon, which
        // makes the back action easier to tap.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(44.dp)
                .fillMaxHeight()
                .clickableNoRipple(backClick)
        ) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(
                        start = 16.dp,
                    )
                    .size(18.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }

        // No title text is drawn when the title is null or blank.
        title?.takeIf { it.isNotBlank() }?.let { titleText ->
            Text(
                text = titleText,
                style = planCreateTextStyle(
                    controller = controller,
                    fontSize = 18.sp,
                    color = Color.White,
                    lineHeight = 25.sp,
                    weight = FontWeight.Medium,
                )
            )
        }
    }
}

/**
 * If the controller reports both pending and failed, the failed text wins.
 */
@Composable
private fun PlanCreateRefreshStateTip(
    controller: ShareUiPlanCreateController,
    modifier: Modifier = Modifier
) {
    val text = if (controller.isRefreshFailed) {
        stringResource(Res.string.share_ui_create_plan_refresh_failed)
    } else {
        stringResource(Res.string.share_ui_create_plan_refresh_pending)
    }
    // A 999dp corner radius turns the tip into a pill at any height it gets.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xCC333333))
            .clickableNoRipple {
                // A tap retries only after a failure; while a refresh is pending, tapping does
                // nothing.
                if (controller.isRefreshFailed) {
                    controller.retryCurrentRefresh()
                }
            }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = planCreateTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = Color.White,
                lineHeight = 17.sp,
                weight = FontWeight.Bold
            )
        )
    }
}
