/*
 * Extension that forwards kidId and isResetBookInfo to fetchCommonProgressFromVm and returns its
 * result.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

suspend fun EditProgressVM.getCommonProgress(
    kidId: String,
    isResetBookInfo: Boolean
) = fetchCommonProgressFromVm(kidId, isResetBookInfo)
