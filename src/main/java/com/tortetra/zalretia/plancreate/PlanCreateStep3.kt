/*
 * Shows the last screen of the plan-creation flow: a cropped full-screen background, a centred
 * title, illustration and hint, a full-width button pinned to the bottom, and a top bar. The
 * children of the Box are stacked in the order they are declared. Text styles get their font from
 * the controller. The two user actions, viewing the task and going back, are handed straight to
 * the controller, and this composable keeps no state of its own.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.views.CommonButton
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_create_plan_done_bg
import zalretia.shareui.generated.resources.share_ui_create_plan_done_hint
import zalretia.shareui.generated.resources.share_ui_create_plan_done_title
import zalretia.shareui.generated.resources.share_ui_create_plan_view_task
import zalretia.shareui.generated.resources.share_ui_ic_charactor_dout_simple

@Composable
fun PlanCreateStep3(
    controller: ShareUiPlanCreateController,
    modifier: Modifier = Modifier
) {
    // The Box fills whatever space the caller's modifier allows, so each layer below is sized
    // against that area.
    Box(modifier = modifier.fillMaxSize()) {
        // The background has no content description and is cropped, so it fills the screen without
        // distortion and its edges may be cut off.
        Image(
            painter = painterResource(Res.drawable.share_ui_create_plan_done_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The 100dp bottom padding shrinks the area the content is centred in, so the group sits
        // 50dp above the true centre and stays clear of the bottom button.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(start = 25.dp, end = 25.dp, bottom = 100.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(Res.string.share_ui_create_plan_done_title),
                style = planCreateTextStyle(
                    controller = controller,
                    fontSize = 24.sp,
                    color = Color.White,
                    lineHeight = 33.sp,
                    weight = FontWeight.Bold
                )
            )
            // Fit at a fixed 150dp width keeps the illustration's aspect ratio. The padding adds
            // 15dp of space above it and 32dp below it.
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_charactor_dout_simple),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 15.dp, bottom = 32.dp)
                    .width(150.dp),
                contentScale = ContentScale.Fit
            )
            // Centre alignment matters because the hint may wrap onto several lines. A 34sp line
            // height on 17sp text gives double spacing.
            Text(
                text = stringResource(Res.string.share_ui_create_plan_done_hint),
                style = planCreateTextStyle(
                    controller = controller,
                    fontSize = 17.sp,
                    color = Color.White,
                    lineHeight = 34.sp,
                    weight = FontWeight.Bold
                ),
                textAlign = TextAlign.Center,
            )
        }
        // fillMaxHeight with Arrangement.Bottom pushes the button to the bottom edge.
        // navigationBarsPadding is applied before the fixed padding, so the extra 10dp is measured
        // from above the system navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 25.dp, end = 25.dp, top = 15.dp, bottom = 10.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The three numbers are passed by position right after the named modifier, so their
            // order must match the parameter order of CommonButton.
            CommonButton(
                modifier = Modifier
                    .fillMaxWidth(),
                56,
                4,
                16,
                text = stringResource(Res.string.share_ui_create_plan_view_task),
                textStyle = commonTextStyle(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = controller.resolvedFontFamily
                ),
                backgroundColor = Color(0xFFE9B51D),
                foregroundColor = Color(0xFFFFCC38),
                onClick = { controller.onViewTaskClick() }
            )
        }
        // The top bar is declared last, so it is drawn above the background and both columns. Its
        // back action goes through the controller.
        PlanCreateTopBar(
            controller,
            null,
            0f,
            backClick = { controller.onPageBackClick() }
        )
    }
}
