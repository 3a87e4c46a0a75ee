/*
 * Extension that forwards isResetBookInfo to refreshMathProgressFromVm and returns its Boolean
 * result.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

suspend fun EditProgressVM.getMathProgress(
    isResetBookInfo: Boolean,
): Boolean = refreshMathProgressFromVm(isResetBookInfo)
