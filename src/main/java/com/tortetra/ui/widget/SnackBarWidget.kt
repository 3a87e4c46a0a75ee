/*
 * Shows short text messages as styled snackbars through one shared SnackbarHostState.
 * SnackBarWidget places the host in the layout, while showSnackBar and its String extension send
 * it messages from any thread by launching on the main dispatcher.
 */
package com.tortetra.ui.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.SnackBarBackgroundColor
import com.tortetra.ui.theme.SnackBarTextColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch


// Content of a single snackbar: a rounded translucent surface with the message text
val snackBarWidgetLambda: @Composable (SnackbarData) -> Unit = {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = SnackBarBackgroundColor.copy(alpha = 0.76f),
    ) {
        Text(
            text = it.visuals.message,
            modifier = Modifier.padding(horizontal = 17.dp, vertical = 12.dp),
            color = SnackBarTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}


/**
 * Top-level, so every SnackBarWidget and every showSnackBar call share this one host state.
 */
val snackBarHostState = SnackbarHostState()

@Composable
fun SnackBarWidget(
    modifier: Modifier,
){
    SnackbarHost(
        hostState = snackBarHostState,
        modifier =modifier,
        snackbar = snackBarWidgetLambda,
    )
}
fun showSnackBar(text:String){
    // Empty text is dropped, so no blank snackbar is queued.
    if (text.isEmpty()) return
    GlobalScope.launch(Dispatchers.Main) {
        // showSnackbar waits behind the snackbar already shown, so dismissing it first lets the
        // new text replace it at once.
        snackBarHostState.currentSnackbarData?.dismiss()
        snackBarHostState.showSnackbar(text, "Dismiss", duration = SnackbarDuration.Short)
    }
}

/**
 * JvmName avoids a JVM clash, since both functions would otherwise compile to the same static
 * showSnackBar(String).
 */
@JvmName("showSnackBarOf")
fun String.showSnackBar() = showSnackBar(this)
