/*
 * Saves the bitmap at index currentPage through BitmapUtil.saveBitmapToGallery under a name ending
 * in the current millisecond timestamp, then shows a short success or failure message from the
 * returned Boolean. An out-of-range currentPage throws before the save is attempted.
 */
package com.tortetra.base.views.bitmappreview

import android.content.Context
import android.graphics.Bitmap
import com.tortetra.base.util.BitmapUtil
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.util.getString2

/**
 * 保存当前位图页面到相册
 * 
 * 此函数处理使用BitmapUtil工具类将当前显示的位图保存到相册的逻辑，
 * 并根据保存结果显示相应的提示信息
 * 
 * @param context 上下文，用于访问资源和显示Toast消息
 * @param bitmapsForSaving 用于保存的位图列表
 * @param currentPage 当前页码，用于确定要保存哪张位图
 */
fun saveCurrentBitmapPage(
    context: Context,
    bitmapsForSaving: List<Bitmap>,
    currentPage: Int,
) {
    // 使用BitmapUtil工具类保存位图到相册
    // 生成基于当前时间戳的文件名，避免文件名冲突
    val saveResult = BitmapUtil.saveBitmapToGallery(
        context, bitmapsForSaving[currentPage], "示例练习拍照_${System.currentTimeMillis()}"
    )

    // 根据保存结果显示相应的提示信息
    when (if (saveResult) {
        // A true save result maps to 1, selecting the success message.
        1
    } else {
        // False maps to 0; no other value can arise, so the when needs no else branch.
        0
    }) {
        1 -> {
            showShortAppText(getString2(Res.R.string.save_success))
        }

        0 -> {
            showShortAppText(getString2(Res.R.string.save_failed))
        }
    }
}
