/*
 * Draws the global "upload book cover" dialog: a scrim, a card with a photo picker tile, an
 * optional phone-number field and cancel/confirm buttons. The card's children sit in one Box
 * aligned to TopCenter, so each is placed by its own top padding rather than stacked by a Column.
 * State lives in UploadBookViewModel (photos, phoneInput, phoneRequired), which UploadBookDialog
 * resets on first composition and hands to PhoneNumTextEdit. The dialog is drawn only while
 * GlobalDialogController.contentFlow holds a value, and it closes through
 * GlobalDialogController.dismiss.
 */
package com.tortetra.navigation.compose.globaldialog

import com.tortetra.navigation.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.res.painterResource
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import com.tortetra.common.util.getString2
import com.tortetra.photo.manager.PhotoManager
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.modifier.clickableToggle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getColor
import com.tortetra.ui.theme.getThemeColor

/**
 * Single-line phone field that writes edits straight into the caller's MutableState, so the caller
 * reads the current text from the same object; paddingTop lets a parent place it by absolute
 * offset.
 */
@Composable
fun PhoneNumTextEdit(
    value: MutableState<TextFieldValue>,
    paddingTop: Int = 15
) {
    // Fixed 36dp height; UploadBookDialog relies on this when it adds 36 plus a 20dp gap to the
    // field's top offset to place the buttons below it.
    Box(
        modifier = Modifier
            .padding(start = 24.dp, top = paddingTop.dp, end = 24.dp)
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .height(36.dp)
            .background(Color(0xFFF5F7F9))
    ) {
        // Only length is enforced here; the number keyboard type is a hint to the input method and
        // does not filter characters.
        BasicTextField(
            value = value.value,
            onValueChange = {
                val text = it.text
                if (text.length <= 11) {
                    // Input within the limit is kept whole, so selection and composition stay as
                    // the text field reported them.
                    value.value = it
                    return@BasicTextField
                }
                val newText = it.text.substring(0, 11)
                value.value = it.copy(text = newText)
            },
            textStyle = getColor().customTextStyle(16.sp, FontWeight.Bold),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(getAppTheme().primary)
        ) {
            // Decoration box: pads the inner field 16dp on each side and centres it vertically
            // within the 36dp row.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, end = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The hint shows only while the text is empty and disappears with the first
                    // character.
                    if (value.value.text.isEmpty()) {
                        Text(
                            text = getString2(R.string.wx_hint_phone_number),
                            modifier = Modifier.align(Alignment.CenterStart),
                            style = Color(0xFFCACBDD).customTextStyle(16.sp)
                        )
                    }
                }
                // The inner field is drawn after the hint, so the cursor and typed text sit on top
                // of it.
                it()
            }
        }
    }
}

/**
 * Shows the upload dialog for the given content; dismissal goes through GlobalDialogController,
 * and only the back press also calls content.onConfirm.
 */
@Composable
fun UploadBookDialog(content: GlobalDialogContent.UploadBookDialogContent) {
    PhotoManager.registerLauncher()
    // Collected so the dialog stops drawing as soon as the controller clears its content.
    val currentContent by GlobalDialogController.contentFlow.collectAsState()
    // Back press both dismisses and calls onConfirm, whereas the close icon and cancel button only
    // dismiss.
    BackHandler {
        GlobalDialogController.dismiss()
        content.onConfirm.invoke()
    }
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so it can
    // outlive one showing of the dialog and still hold earlier input.
    val model = viewModel<UploadBookViewModel>()
    val context = LocalContext.current
    // Runs once when the dialog enters composition, clearing photos, phone text and the checkbox
    // left from a previous showing.
    LaunchedEffect(Unit) {
        model.photos.clear()
        model.phoneInput.value = TextFieldValue()
        model.phoneRequired.value = false
    }
    if (currentContent != null) {
        // Full-screen scrim; imePadding shrinks it above the keyboard so the centred card stays
        // visible while typing the phone number.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickableNoRipple {
                    // 屏蔽部分屏外的点击
                }
                .background(Color(0x99000000))
                .imePadding(),
            contentAlignment = Alignment.Center,
        ) {
            // The card's 48dp side margins set its width; the vertical gradient runs from a fixed
            // light tone to the theme colour.
            Box(
                modifier = Modifier
                    .padding(horizontal = 48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xFFEAEAFF),
                                getThemeColor()
                            )
                        )
                    ),
                contentAlignment = Alignment.TopCenter
            ) {
                // The 17dp touch box minus 2dp inner padding on each side leaves a 13dp icon in
                // the top-right corner.
                Image(
                    painter = painterResource(id = R.mipmap.ic_dialog_close),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 10.dp, end = 10.dp)
                        .size(17.dp)
                        .padding(2.dp)
                        .clickableNoRipple {
                            GlobalDialogController.dismiss()
                        }
                )
                Text(
                    text = getString2(R.string.wx_title_upload_pic),
                    modifier = Modifier.padding(top = 26.dp),
                    style = getColor().customTextStyle(16.sp, FontWeight.Bold, lineHeight = 22.sp)
                )
                // Upload tile starts at 63dp and is 131dp tall, ending at 194dp, just above the
                // 204dp checkbox row.
                Box(
                    modifier = Modifier
                        .padding(top = 63.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .width(99.dp)
                        .height(131.dp)
                        .background(
                            Color(0x1AA7A3F1)
                        )
                        .border(
                            1.dp,
                            Color(0xFFA7A3F1),
                            RoundedCornerShape(8.dp)
                        )
                        .clickableNoRipple {
                            // Tapping anywhere on the tile starts photo selection in the view
                            // model.
                            model.selectPhotos()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(
                            painter = painterResource(id = R.mipmap.ic_upload_pic),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = getString2(R.string.wx_hint_click_upload),
                            style = Color(0xFFA7A3F1).customTextStyle(12.sp, FontWeight.Bold, lineHeight = 22.sp)
                        )
                    }
                    // Once a photo is chosen, its image is drawn after the icon and label and
                    // fills the tile, covering them; only the first photo is shown.
                    if (model.photos.isNotEmpty()) {
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(model.photos[0].uri)
                                .crossfade(true)
                                .placeholder(R.mipmap.ic_image_placeholder)
                                .error(R.mipmap.ic_image_placeholder)
                                .build(),
                            contentDescription = null,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 204.dp, end = 24.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Checkbox icon mirrors phoneRequired; the icon and the label next to it flip
                    // the same flag, so either acts as the toggle.
                    Image(
                        painter = painterResource(
                            id = if (model.phoneRequired.value) {
                                R.mipmap.ic_checkbox_checked
                            } else {
                                R.mipmap.ic_checkbox_unchecked
                            }
                        ),
                        contentDescription = null,
                        modifier = Modifier
                            .size(16.dp)
                            .clickableToggle {
                                model.phoneRequired.value = !model.phoneRequired.value
                            }
                    )
                    Text(
                        text = getString2(R.string.wx_hint_input_phone_number),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clickableToggle {
                                model.phoneRequired.value = !model.phoneRequired.value
                            },
                        style = Color(0xFF6C6C6D).customTextStyle(12.sp, lineHeight = 22.sp)
                    )
                }
                // The field takes the 243dp slot, directly under the 204dp checkbox row.
                if (model.phoneRequired.value) {
                    PhoneNumTextEdit(model.phoneInput, 243)
                }
                // Buttons sit at 243dp when the field is hidden; when shown they move to 299dp,
                // which is 243 plus the field's 36dp height plus a 20dp gap.
                Row(
                    modifier = Modifier.padding(
                        start = 24.dp,
                        top = (if (model.phoneRequired.value) 299 else 243).dp,
                        end = 24.dp,
                        bottom = 20.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel gets its own text style and two explicit colours, while confirm
                    // passes only text and style and keeps DialogButton's remaining defaults.
                    DialogButton(
                        Modifier.weight(1f),
                        40,
                        3,
                        11,
                        getString2(R.string.wx_btn_cancel),
                        Color(0xFFA8AEBC).customTextStyle(14.sp, FontWeight.Bold, lineHeight = 20.sp),
                        Color(0xFFD0D5E1),
                        Color(0xFFE0E4ED)
                    ) {
                        GlobalDialogController.dismiss()
                    }
                    Spacer(modifier = Modifier.width(22.dp))
                    DialogButton(
                        Modifier.weight(1f),
                        40,
                        3,
                        11,
                        getString2(R.string.wx_btn_ensure),
                        getThemeColor().customTextStyle(14.sp, FontWeight.Bold, lineHeight = 20.sp)
                    ) {
                        // Confirm hands the upload to the view model with the activity context and
                        // closes the dialog only when the view model calls the lambda.
                        model.uploadBookCover(context) {
                            GlobalDialogController.dismiss()
                        }
                    }
                }
            }
        }
    }
}
