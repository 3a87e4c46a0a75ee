/*
 * Waits 100 ms in the calling coroutine, then shows the badge dialog.
 */
package com.tortetra.biz.user

import kotlinx.coroutines.delay

suspend fun UserInfoImpl.showBadgeDialogAfterDelay() {
    delay(100)
    showBadgeDialog()
}
