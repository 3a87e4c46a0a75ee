/*
 * Shows the high-rate-errors-and-weak-points view for one category, kid and textbook, and lays a
 * full-screen tip overlay over it while the view model's tip flag is set. The page composable gets
 * a view model keyed by those three inputs, hands its controller to the shared view, and reads
 * tipShownState to decide whether the overlay is drawn. While the tip is shown, the system back
 * press, the backdrop tap, the close icon and the confirm button all end in dismissTip. Back
 * leaves the page only once the tip is gone.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drarevik.pratices.R
import com.tortetra.base.model.CategoryType
import com.tortetra.base.smallIconSize
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.zalretia.highrateerrandweak.HighRateErrAndWeaksView
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.overlayBackground
import com.tortetra.ui.widget.safeNavigationBarsPadding

@Composable
fun ErrHighRateAndWeakPage(
    categoryType: CategoryType,
    kidId: String = "",
    textbookId: String = "",
) {
    // The key joins the category value, kidId and textbookId, so each combination gets its own
    // view model in the current store owner; if categoryType.value were 3, kid "a" and textbook
    // "b", the key would be "err_high_rate_and_weak_page_3_a_b". The factory only runs when no
    // view model exists yet for that key, so later calls with the same key reuse the first
    // instance.
    val viewModel: ErrHighRateAndWeakViewModel = viewModel(
        key = "err_high_rate_and_weak_page_${categoryType.value}_${kidId}_$textbookId",
        factory = ErrHighRateAndWeakViewModelFactory(
            category = categoryType,
            kidId = kidId,
            textbookId = textbookId
        )
    )

    // Intercepts the system back press while this page is composed, so the tip can be closed
    // before the page is left.
    BackHandler {
        handleBack(viewModel)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first inside the Box so the tip overlay, composed after it, is stacked on top and
        // covers it.
        HighRateErrAndWeaksView(controller = viewModel.getController())
        // The overlay exists only while this flag is true. After dismissTip clears it and the page
        // recomposes, the overlay is removed and the view underneath is visible again.
        if (viewModel.tipShownState.value) {
            ErrHighRateAndWeakTipView(viewModel = viewModel)
        }
    }
}

/**
 * The tip is checked first, so with the tip open one back press closes it and a second press
 * navigates back.
 */
private fun handleBack(viewModel: ErrHighRateAndWeakViewModel) {
    if (viewModel.tipShownState.value) {
        viewModel.dismissTip()
    } else {
        ZNavigator.navigateBack()
    }
}

/**
 * Builds the tip overlay: a dimmed backdrop holding a scrollable column with a header image, two
 * icon-and-text cards and a confirm button, plus a close icon pinned to the top end. Every
 * dismissing control calls the view model's dismissTip.
 */
@Composable
fun ErrHighRateAndWeakTipView(
    viewModel: ErrHighRateAndWeakViewModel,
) {
    // A ScrollState for the column's verticalScroll; remember keeps the scroll position across
    // recompositions.
    val pagerState = rememberScrollState()

    // Modifier order matters here: the background covers the whole screen, then the navigation bar
    // padding insets both the content and the tap area, and only then is the click handler added.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(overlayBackground)
            .safeNavigationBarsPadding()
            .clickableNoRipple {
                onTipClick(viewModel)
            },
    ) {
        // The click handler is attached before verticalScroll, so it applies to the column's full
        // area. The column fills the same space as the backdrop.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clickableNoRipple {
                    onEmptyClick()
                }
                .verticalScroll(pagerState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header has a fixed height of 394dp. FillBounds stretches the image to that box,
            // so it can distort on other widths. The title and description are not stacked by a
            // Column; both are top-centred, and their top paddings of 77dp and 118dp set where
            // each one sits.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(394.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                Image(
                    painter = painterResource(R.mipmap.tip_header_bg),
                    contentDescription = "",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                Text(
                    text = getString2(Res.R.string.tip_title),
                    modifier = Modifier.padding(top = 77.dp),
                    style = customTextStyle(
                        color = Color(0xFF20123D),
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                Text(
                    text = getString2(Res.R.string.tip_description),
                    modifier = Modifier.padding(top = 118.dp),
                    style = customTextStyle(
                        color = Color(0xFF20123D),
                        fontSize = 14.sp,
                        lineHeight = 24.sp,
                    ),
                )
            }

            // Padding before clip and background works as an outer margin, and padding after them
            // works as the card's inner inset. Clip and background use the same 12dp corner
            // radius, so the gradient never shows past the rounded edge.
            Row(
                modifier = Modifier
                    .padding(
                        start = spacingSize,
                        end = spacingSize,
                        top = 12.dp,
                        bottom = 0.dp,
                    )
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFFF4EDFC),
                                Color(0xFFFFF5E6),
                            )
                        ),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(
                        start = spacingSize,
                        end = spacingSize,
                        top = 15.dp,
                        bottom = 25.dp,
                    ),
                verticalAlignment = Alignment.Top,
            ) {
                // Fixed at 36dp. FillBounds stretches the bitmap to that square whatever its own
                // proportions are.
                Image(
                    painter = painterResource(R.mipmap.tip_first_icon),
                    contentDescription = "",
                    modifier = Modifier.size(36.dp),
                    contentScale = ContentScale.FillBounds,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = getString2(Res.R.string.tip_first_title),
                        modifier = Modifier.padding(top = 6.dp),
                        style = customTextStyle(
                            color = Color(0xFF20123D),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    // The extra 6dp start padding indents the body text past the title above it.
                    Text(
                        text = getString2(Res.R.string.tip_first_content),
                        modifier = Modifier.padding(start = 6.dp, top = 9.dp),
                        style = customTextStyle(
                            color = Color(0xFF20123D),
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        ),
                    )
                }
            }

            // Same card layout as the first, except its top margin is 10dp instead of 12dp and it
            // uses the second icon and strings.
            Row(
                modifier = Modifier
                    .padding(
                        start = spacingSize,
                        end = spacingSize,
                        top = 10.dp,
                        bottom = 0.dp,
                    )
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFFF4EDFC),
                                Color(0xFFFFF5E6),
                            )
                        ),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(
                        start = spacingSize,
                        end = spacingSize,
                        top = 15.dp,
                        bottom = 25.dp,
                    ),
                verticalAlignment = Alignment.Top,
            ) {
                Image(
                    painter = painterResource(R.mipmap.tip_second_icon),
                    contentDescription = "",
                    modifier = Modifier.size(36.dp),
                    contentScale = ContentScale.FillBounds,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = getString2(Res.R.string.tip_second_title),
                        modifier = Modifier.padding(top = 6.dp),
                        style = customTextStyle(
                            color = Color(0xFF20123D),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    Text(
                        text = getString2(Res.R.string.tip_second_content),
                        modifier = Modifier.padding(start = 6.dp, top = 9.dp),
                        style = customTextStyle(
                            color = Color(0xFF20123D),
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        ),
                    )
                }
            }

            Spacer(modifier = Modifier.weight(1F))

            // The horizontal insets come from smallIconSize rather than spacingSize, so the
            // button's margins differ from the cards' margins. The height is passed as a plain
            // number, and CustomButton decides how it is used.
            CustomButton(
                modifier = Modifier
                    .padding(
                        start = smallIconSize,
                        end = smallIconSize,
                        bottom = 20.dp,
                    )
                    .fillMaxWidth(),
                height = 59,
                text = getString2(Res.R.string.tip_confirm),
                textStyle = customTextStyle(
                    Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                ),
                onClick = {
                    onActionButtonClick(viewModel)
                },
            )
        }

        // Composed after the column, so it is drawn over the column's content at the top end. The
        // 20dp size comes before clickableNoRipple, so the whole 20dp square takes taps. The later
        // 3dp padding shrinks the drawn icon to 20 − 2×3 = 14dp inside that square.
        Image(
            painter = painterResource(Res.R.mipmap.ic_close),
            contentDescription = "",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 16.dp, top = 44.dp)
                .size(20.dp)
                .clickableNoRipple {
                    onCloseClick(viewModel)
                }
                .padding(3.dp),
        )
    }
}

/**
 * Handles taps on the backdrop around the content.
 */
private fun onTipClick(viewModel: ErrHighRateAndWeakViewModel) {
    viewModel.dismissTip()
}

// Consumes taps on the content so they do not reach the dismissing overlay
private fun onEmptyClick() {

}

/**
 * Handles the close icon. Like the backdrop and the confirm button, it only clears the tip and
 * does not navigate.
 */
private fun onCloseClick(viewModel: ErrHighRateAndWeakViewModel) {
    viewModel.dismissTip()
}

/**
 * The confirm button also just dismisses the tip and leaves the user on this page.
 */
private fun onActionButtonClick(viewModel: ErrHighRateAndWeakViewModel) {
    viewModel.dismissTip()
}
