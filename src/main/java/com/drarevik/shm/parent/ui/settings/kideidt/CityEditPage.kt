/*
 * Renders the page for choosing a child's province and city, with all of its state read from
 * KidEditViewModel. Back actions from the icon and from system back both go through
 * checkCityPicker. The save action and the confirmation dialog's confirm button both call
 * submitCityEdit. While the view model is loading, the save action, the back icon and the
 * selectors are all disabled, so the user can neither resubmit nor change the choice mid-request.
 * The save action also requires cityEditState.canSave, so it stays off until a complete selection
 * differs from the stored one.
 */
package com.drarevik.shm.parent.ui.settings.kideidt

import com.drarevik.shm.parent.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.ProvinceCitySelectors
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.modifier.clickableNoRippleEnabled
import com.tortetra.ui.theme.pageBackgroundColor
import com.tortetra.ui.theme.titleTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.primaryColor
import com.tortetra.ui.widget.safeSystemBarsPadding

@Composable
fun CityEditPage(viewModel: KidEditViewModel) {
    // System back goes through the same checkCityPicker call as the on-screen back icon, so both
    // exits run the same check.
    BackHandler {
        viewModel.checkCityPicker()
    }
    // This value is computed once per recomposition and drives both the tap enablement and the
    // colour of the save text, so the two always agree. For example, canSave true with loading
    // true gives false, which shows the disabled colour and ignores taps.
    val saveEnabled = viewModel.cityEditState.canSave && !viewModel.loading.value
    val pageModifier = Modifier
        .fillMaxSize()
        // Swallow taps on empty areas of the page
        .clickableNoRipple(onClick = {})
        .background(pageBackgroundColor())
        .safeSystemBarsPadding()
    Column(
        modifier = pageModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(pageBackgroundColor()),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = getString2(R.string.edit_city_title),
                style = customTextStyle(
                    color = titleTextColor(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                )
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike the BackHandler above, this tap is ignored while loading is true.
            Image(
                painter = painterResource(id = R.mipmap.ic_back),
                contentDescription = getString2(R.string.back),
                Modifier
                    .padding(start = 12.dp)
                    .size(20.dp)
                    .clickableNoRippleEnabled(
                        onClick = viewModel::checkCityPicker,
                        enabled = !viewModel.loading.value
                    )
            )
            // When saveEnabled is false, a fixed colour replaces primaryColor to show the disabled
            // state.
            Text(
                text = getString2(R.string.save),
                modifier = Modifier
                    .padding(end = 20.dp)
                    .clickableNoRippleEnabled(
                        onClick = viewModel::submitCityEdit,
                        enabled = saveEnabled
                    ),
                style = customTextStyle(
                    color = if (saveEnabled) primaryColor() else Color(0xFFC9C9C9),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            )
        }

        // The selectors write into the same areaSelection that canSave reads, so picking a
        // province and city here is what enables the save action; onRetry is handed straight to
        // retryCityOptions.
        ProvinceCitySelectors(
            state = viewModel.cityEditState.areaSelection,
            onRetry = viewModel::retryCityOptions,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 38.dp),
            enabled = !viewModel.loading.value
        )

        // The dialog's visibility comes from cityTipVisible, and confirming submits through the
        // same path as the save text.
        CommonVerifyDialog(
            viewModel.cityTipVisible,
            getString2(R.string.edit_city_confirm_message),
            onCancel = { viewModel.errorDialogVisible.value = false },
            onConfirm = viewModel::submitCityEdit
        )

    }
}
