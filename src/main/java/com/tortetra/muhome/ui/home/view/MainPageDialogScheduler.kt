package com.tortetra.muhome.ui.home.view

import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/**
 * Yields once, then polls every 100 ms until [canShow] allows a main-page dialog to be shown.
 */
suspend fun awaitMainPageDialogTurn(canShow: () -> Boolean) {
    yield()
    // Never returns while canShow stays false; cancelling the coroutine ends the wait.
    while (!canShow()) {
        delay(100L)
    }
}
