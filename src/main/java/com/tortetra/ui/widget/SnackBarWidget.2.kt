package com.tortetra.ui.widget

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * All showSnackBar calls go to whichever SnackBarWidget is composed.
 */
val snackBarHostState = SnackbarHostState()

@Composable
fun SnackBarWidget(
    modifier: Modifier,
){
    SnackbarHost(
        hostState = snackBarHostState,
        modifier =modifier,
        snackbar = { data -> Snackbar(snackbarData = data) },
    )
}
fun showSnackBar(text:String){
    // Empty text shows nothing.
    if (text.isEmpty()) return
    GlobalScope.launch(Dispatchers.Main) {
        // Dismissing first makes a new message replace the visible one instead of queueing behind
        // it.
        snackBarHostState.currentSnackbarData?.dismiss()
        snackBarHostState.showSnackbar(text, "Dismiss", duration = SnackbarDuration.Short)
    }
}
