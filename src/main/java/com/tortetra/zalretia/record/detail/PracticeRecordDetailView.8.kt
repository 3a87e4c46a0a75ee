package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_666
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_back
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_title

@Composable
private fun PracticeRecordDetailSummaryMetric(
    controller: ShareUiPracticeRecordDetailController,
    value: AnnotatedString,
    label: String,
    modifier: Modifier = Modifier
) {
    // Fills whatever slot the caller's modifier gives it and centres the value and label inside,
    // so metrics placed side by side line up.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An AnnotatedString lets spans inside the value override this bold 24sp base style.
        Text(
            text = value,
            style = practiceRecordDetailTextStyle(
                controller,
                24.sp,
                color_111,
                fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = label,
            style = practiceRecordDetailTextStyle(
                controller,
                12.sp,
                color_666
            )
        )
    }
}

@Composable
private fun PracticeRecordDetailTopBar(controller: ShareUiPracticeRecordDetailController) {
    // The status bar inset is applied before the height, so the bar is the inset plus 44dp and the
    // inset never eats into the 44dp row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(44.dp)
    ) {
        // Back button area on the leading edge of the bar
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(44.dp)
                .fillMaxSize()
                .clickableNoRipple(controller::onBackClick)
        ) {
            // The tint recolours the icon to color_333 whatever colours the drawable itself uses.
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(20.dp),
                colorFilter = ColorFilter.tint(color_333)
            )
        }
        // Centred on the whole bar rather than the space after the back button, so the title stays
        // visually centred. A blank or whitespace-only title falls back to the default string
        // resource.
        Text(
            text = controller.title.ifBlank { stringResource(Res.string.share_ui_practice_record_detail_title) },
            modifier = Modifier.align(Alignment.Center),
            style = practiceRecordDetailTextStyle(
                controller,
                18.sp,
                color_111,
                25.sp,
                FontWeight.Bold
            )
        )
    }
}
