/*
 * Shows a practice-setup screen whose state lives in an ErrBookWeakViewModel, created through
 * ErrBookWeakVMFactory and kept per category and kid. The screen has a scrolling header image with
 * a summary line, a label and a wrapping grid of filter options. Below it is a pinned bottom row
 * of buttons that call into the view model to start practice or, for Chinese, to print an asset
 * bitmap. A title bar, an error view and a loading dialog are layered over the content.
 * FilterOptionItem reads and writes the view model's selectedOptionId, so that id is the
 * single-selection state shared by every option.
 */
package com.drarevik.pratices.ui.tools.weak

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.R
import com.drarevik.pratices.utils.BitmapFileUtil
import com.tortetra.base.pageHorizontalPadding
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.LabelItemView
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.getResString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableItem
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarPadding

/**
 * Builds the page inside one Box whose children are drawn in order: the main column first, then
 * the title bar, the error view and the loading dialog, each on top of the ones before.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ErrBookWeakPage(kidId: String, categoryType: CategoryType, range: Int, grade: Int, semester: Int, textbookId: String? = "", unitId: Int, summaryDesc: AnnotatedString) {
    // The factory carries every page argument into the view model; it is only used when no
    // instance exists yet for the key below.
    val factory = ErrBookWeakVMFactory(categoryType, grade, semester, textbookId, unitId, range, kidId)
    // The key holds only the category value and kidId, so a later visit with the same pair reuses
    // the existing instance even if grade, semester, unit or range differ.
    val viewModel: ErrBookWeakViewModel = viewModel(key = "ErrBookWeakVMFactory_" + categoryType.value + "_" + kidId, factory = factory)
    val scrollState = rememberScrollState()
    // The Context is captured here because the print click handler runs outside composition and
    // cannot read LocalContext itself.
    val context: Context = LocalContext.current
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorWhite)
                .safeStatusBarPadding()
        ) {
            // weight(1f) gives the scrolling area all the height the bottom button row does not
            // use, so the buttons stay fixed while the header and options scroll.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1.0f)
                    .verticalScroll(scrollState)
            ) {
                // The header image is 409dp tall and the content column below starts 272dp from
                // the top, so the text overlaps the image's lower 137dp.
                Image(
                    painter = painterResource(id = R.mipmap.err_book_weak_top_bg),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(409.dp),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier
                        .padding(start = 35.dp, top = 272.dp, end = 35.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // OTHER falls back to the Chinese summary string.
                    var strSummary = when(categoryType) {
                        CategoryType.MATH-> getResString(Res.R.string.err_book_weak_summary_math)
                        CategoryType.ENGLISH-> getResString(Res.R.string.err_book_weak_summary_english)
                        CategoryType.CHINESE->getResString(Res.R.string.err_book_weak_summary_chinese)
                        CategoryType.OTHER->getResString(Res.R.string.err_book_weak_summary_chinese)
                    }
                    // The accent span covers fixed character indices 2 and 3 (the end index 4 is
                    // exclusive), whatever text the localized resource puts there.
                    var string = androidx.compose.ui.text.AnnotatedString.Builder().apply {
                        append(strSummary)
                        addStyle(SpanStyle(color = appColors.accent), 2, 4)
                    }.toAnnotatedString()
                    Text(
                        text = string,
                        style = customTextStyle(
                            color = ColorTextPrimary,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 40.sp
                        )
                    )
                    LabelItemView(
                        label = getResString(Res.R.string.err_book_weak_filter_label),
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                    )
                    // The option cells are a fixed 148dp wide with 8dp gaps, so they wrap onto new
                    // rows when the width runs out, with 10dp between rows.
                    FlowRow(
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Each option is drawn with the same view model, so all options share one
                        // selection state.
                        viewModel.filterOptions.forEachIndexed { _, option ->
                            FilterOptionItem(option = option, viewModel = viewModel)
                        }
                    }
                }
            }
            // The button row sits outside the scrolling Box, so it always stays visible at the
            // bottom of the screen.
            Row(
                modifier = Modifier
                    .padding(start = pageHorizontalPadding, top = 20.dp, end = pageHorizontalPadding, bottom = 30.dp)
                    .fillMaxWidth()
                    .background(ColorWhite),
                horizontalArrangement =if(categoryType== CategoryType.CHINESE) Arrangement.SpaceEvenly else Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Chinese gets two 147dp buttons spread evenly: print and start practice. Every
                // other category gets one full-width start button, which is centred.
                if(categoryType==CategoryType.CHINESE) {
                    CustomButton(
                        modifier = Modifier.width(147.dp),
                        height = 59,
                        text = getResString(Res.R.string.print_tian_zi_ge_paper),
                        textStyle = customTextStyle(
                            color = ColorWhite,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 28.sp
                        ),
                        shadowColor = Color(0xFFF27474),
                        backgroundColor = Color(0xFFFD8888),
                        onClick = {
                            val tianZiGeBitmap =
                                BitmapFileUtil.loadAssetBitmap(context, "tian_zi_ge.png")
                            tianZiGeBitmap?.let {
                                // Printing happens only if the asset bitmap loaded. The job name
                                // string and a one-item list are passed to the view model.
                                viewModel.printBitmaps(context, "print_tian_zi_ge_paper", listOf(it))
                            }
                        }
                    )
                    CustomButton(
                        modifier = Modifier.width(147.dp),
                        height = 59,
                        text = getResString(Res.R.string.start_practice),
                        textStyle = customTextStyle(
                            color = ColorWhite,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 28.sp
                        ),
                        onClick = { viewModel.startPractice() }
                    )
                }else {
                    CustomButton(
                        modifier = Modifier.fillMaxWidth(),
                        height = 59,
                        text = getResString(Res.R.string.start_practice),
                        textStyle = customTextStyle(
                            color = ColorWhite,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 28.sp
                        ),
                        onClick = { viewModel.startPractice() }
                    )
                }
            }
        }
        // The 84dp title area is drawn after the main column, so it stays on top while the header
        // image scrolls beneath it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            Image(
                painter = painterResource(id = R.mipmap.err_book_weak_title_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The unspecified background lets the title background image underneath show through
            // the bar.
            CommonTitleBar(
                title = getResString(Res.R.string.err_book_weak_title),
                trailingIcon = Res.R.mipmap.ic_title_bar_action,
                backgroundColor = Color.Unspecified,
                titleStyle = customTextStyle(
                    color = ColorWhite,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 25.sp
                ),
                onBackClick = { ZNavigator.popBackStack() }
            )
        }
        // When the load has failed, the error view covers the page. Retry asks the view model to
        // fetch the filter options again with true, and back leaves the screen.
        if (viewModel.failed.value) {
            NetErrorView(
                onBack = { ZNavigator.popBackStack() },
                onRetry = { viewModel.getFilterOptions(true) }
            )
        }
        // Dismiss requests are ignored, so the dialog's visibility follows `viewModel.loading` alone.
        LoadingDialog(viewModel.loading, onUserClick = {})
    }
}

/**
 * Draws one filter option as a 148 by 31dp chip. Tapping it writes the option id into the shared
 * selectedOptionId, so the item that matched before loses its highlight when the page recomposes.
 */
@Composable
fun FilterOptionItem(
    option: ErrBookWeakFilterOption,
    viewModel: ErrBookWeakViewModel
) {
    // Selection is decided only by comparing ids, so two options with the same id would both show
    // as selected.
    val isSelected = viewModel.selectedOptionId.intValue == option.id
    val backgroundColor = if (isSelected) {
        // The selected and unselected chips use the same hues, with a low alpha byte (0x1A) for
        // fills and a high one (0xE6) for text.
        Color(0x1A9991F2)
    } else {
        Color(0x1ADCDCDC)
    }
    val borderColor = if (isSelected) {
        Color(0xFF9991F2)
    } else {
        Color(0xFFDCDCDC)
    }
    val contentColor = if (isSelected) {
        Color(0xE69991F2)
    } else {
        Color(0xE6333333)
    }
    val countColor = if (isSelected) {
        Color(0xE69087F2)
    } else {
        Color(0xE6666666)
    }
    // Clipping comes before the background so the fill follows the 8dp rounded corners. The
    // padding comes after the border, so it insets the content, not the outline.
    Modifier
        .clip(RoundedCornerShape(8.dp))
        .width(148.dp)
        .height(31.dp)
        .background(backgroundColor)
        .border(1.dp, borderColor, RoundedCornerShape(8.dp))
        .padding(horizontal = 10.dp)
        .clickableItem { viewModel.selectedOptionId.intValue = option.id }
        .let {
            Row(
                modifier = it,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = option.content,
                    style = customTextStyle(
                        color = contentColor,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                )
                // The spacer takes the free width and pushes the count to the right edge, leaving
                // 128dp (148 minus 2×10 padding) for both texts.
                Spacer(modifier = Modifier.weight(1f))
                // The option count is formatted into a string resource, not shown as a bare
                // number.
                Text(
                    text = getResString(Res.R.string.err_book_weak_option_count, option.count),
                    style = customTextStyle(
                        color = countColor,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                )
            }
        }
}
