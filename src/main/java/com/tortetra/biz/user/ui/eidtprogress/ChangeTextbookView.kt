/*
 * A Compose screen that lets the user pick a textbook for the view model's current category, shown
 * in two groups by semester value, and then apply the choice. Books come from
 * getTextbooks(currentCategory), and a tap on a cover goes to selectTextbook with that same
 * category. A LaunchedEffect compares the selection and unit with their original values and stores
 * the result in mathDirty, which enables the bottom button that calls postResetProgress(true). The
 * system back gesture and the top-left icon both go to confirmTextbookSelection, and a verify
 * dialog driven by showDiscardDialog either restores originalTextbookId or calls
 * postResetProgress(true).
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.model.CategoryType
import com.tortetra.base.smallIconSize
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.biz.user.R
import com.tortetra.biz.user.ui.eidtprogress.vm.EditProgressVM
import com.tortetra.biz.user.ui.userinfo.view.BookCoverItem
import com.tortetra.common.util.getString2
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.bodyTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.pageBackground
import com.tortetra.ui.theme.titleColor
import com.tortetra.ui.widget.safeStatusBarPadding

@Composable
fun ChangeTextbookView(viewModel: EditProgressVM) {
    val scrollState = rememberScrollState()
    // This call is not remembered, so the list is fetched again on every recomposition and follows
    // any change to currentCategory.
    val textbooks = viewModel.getTextbooks(viewModel.currentCategory)
    // The three named categories each pass their own holder to the covers, and any other category
    // falls back to selectedTextbookId, so the highlight depends on which holder selectTextbook
    // updates.
    val selectedId = when (viewModel.currentCategory) {
        CategoryType.CHINESE -> viewModel.chineseTextbookId
        CategoryType.MATH -> viewModel.mathTextbookId
        CategoryType.ENGLISH -> viewModel.englishTextbookId
        else -> viewModel.selectedTextbookId
    }

    // Set dirty when selection or unit toggled
    LaunchedEffect(viewModel.selectedTextbookId.value, viewModel.selectedUnit.value) {
        // The effect also runs on first composition, so the value is correct when the screen
        // opens. For example, with originalTextbookId 5 and selection 7 this is true. Selecting 5
        // again with the original unit makes it false, which disables the button.
        viewModel.mathDirty.value = viewModel.selectedTextbookId.value != viewModel.originalTextbookId ||
            viewModel.selectedUnit.value != viewModel.originalUnit
    }

    // Back presses are routed to confirmTextbookSelection instead of popping directly, so they
    // behave the same as the top-left icon.
    BackHandler { viewModel.confirmTextbookSelection() }

    Column(
        modifier = Modifier
            .background(pageBackground())
            .fillMaxSize()
            .safeStatusBarPadding(),
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(44.dp)
        ) {
            // The clickable modifier comes after the padding, so the tap area is the inner 26 by
            // 16 dp (44 minus 18, and 44 minus 14 twice), not the full 44 dp box.
            Image(
                painter = painterResource(id = R.mipmap.l),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(44.dp)
                    .padding(top = 14.dp, end = 18.dp, bottom = 14.dp)
                    .clickableNoRipple { viewModel.confirmTextbookSelection() }
            )
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = getString2(R.string.Zg),
                style = customTextStyle(titleColor(), 18.sp, fontWeight = FontWeight.Bold)
            )
        }

        // weight(1f) gives this list all the remaining height, which keeps the button and footer
        // row pinned at the bottom while only the covers scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = smallIconSize)
        ) {
            // The header and grid appear only if at least one book has semester 1. Books whose
            // semester is neither 1 nor 2 appear in neither group.
            if (textbooks.any { it.semester == 1 }) {
                Box(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .fillMaxWidth()
                        .height(29.dp)
                        .background(Color(0x33B2AEF2))
                        .padding(start = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = getString2(R.string.xb),
                        style = customTextStyle(appTheme.textColor, 14.sp, fontWeight = FontWeight.Bold)
                    )
                }
                FlowRow(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Each cover gets the same selectedId, so the item itself decides whether it
                    // is highlighted by comparing against its own book.
                    textbooks.filter { it.semester == 1 }.forEach { book ->
                        BookCoverItem(book, selectedId) { viewModel.selectTextbook(viewModel.currentCategory, book.textbookId) }
                    }
                }
            }

            // The second group mirrors the first but uses 10 dp of top padding, because it follows
            // a grid rather than the page top.
            if (textbooks.any { it.semester == 2 }) {
                Box(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .fillMaxWidth()
                        .height(29.dp)
                        .background(Color(0x33B2AEF2))
                        .padding(start = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = getString2(R.string.yb),
                        style = customTextStyle(appTheme.textColor, 14.sp, fontWeight = FontWeight.Bold)
                    )
                }
                FlowRow(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    textbooks.filter { it.semester == 2 }.forEach { book ->
                        BookCoverItem(book, selectedId) { viewModel.selectTextbook(viewModel.currentCategory, book.textbookId) }
                    }
                }
            }
        }

        // isEnable is bound to mathDirty, so the button is active only while the selection or unit
        // differs from the originals.
        CustomButton(
            modifier = Modifier.padding(start = smallIconSize, top = 10.dp, end = smallIconSize),
            height = 59,
            text = getString2(R.string.tb),
            backgroundColor = Color(0xFFD0D5E1),
            shadowColor = Color(0xFFE0E4ED),
            isEnable = viewModel.mathDirty
        ) {
            // This is the same call the dialog's cancel path makes, so both routes apply the new
            // selection in one way.
            viewModel.postResetProgress(true)
        }

        Row(
            modifier = Modifier
                .padding(top = 12.dp, bottom = 20.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = getString2(R.string.Ne),
                style = customTextStyle(bodyTextColor(), 16.sp, lineHeight = 22.sp)
            )
            // The dialog's onConfirm does nothing here, so confirming only closes it and leaves
            // this screen's state untouched.
            Text(
                text = getString2(R.string.Oe),
                modifier = Modifier.clickableNoRipple {
                    GlobalDialogController.show(
                        GlobalDialogContent.UploadBookDialogContent(onConfirm = {})
                    )
                },
                style = customTextStyle(appTheme.textColor, 16.sp, lineHeight = 22.sp)
            )
        }

        // On confirm, the selection goes back to originalTextbookId and chineseDirty is cleared.
        // On cancel, the change is kept and applied through postResetProgress(true).
        CommonVerifyDialog(
            showDialog = viewModel.showDiscardDialog,
            content = getString2(R.string.Sg),
            onConfirm = { viewModel.selectTextbook(viewModel.currentCategory, viewModel.originalTextbookId); viewModel.chineseDirty.value = false },
            onCancel = { viewModel.postResetProgress(true) },
        )
    }
}
