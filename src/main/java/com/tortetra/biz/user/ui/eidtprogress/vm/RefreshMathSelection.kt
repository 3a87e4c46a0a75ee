/*
 * Resumes the given continuation with the Boolean that EditProgressVM.fetchMathSelectionFromVm
 * returns for this view model and force-refresh flag.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal suspend fun refreshMathSelection(continuation: CancellableContinuation<Boolean>, vm: EditProgressVM, forceRefresh: Boolean) {
    continuation.resume(EditProgressVM.fetchMathSelectionFromVm(vm, forceRefresh))
}
