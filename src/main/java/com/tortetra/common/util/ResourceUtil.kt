package com.tortetra.common.util

import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.tortetra.common.extension.appContext

/**
 * All lookups go through the application context, so activity themes and per-activity
 * configuration do not apply.
 */
fun getColor(@ColorRes colorRes: Int) = ContextCompat.getColor(appContext, colorRes)

fun getIntArray(@ArrayRes arrayId: Int) = appContext.resources.getIntArray(arrayId)

fun getDrawable(@DrawableRes drawableRes: Int) =
    ContextCompat.getDrawable(appContext, drawableRes)

fun getStringArray(@ArrayRes arrayId: Int): Array<String> =
    appContext.resources.getStringArray(arrayId)

fun getTextArray(@ArrayRes arrayId: Int): Array<CharSequence> =
    appContext.resources.getTextArray(arrayId)

fun getDimenPx(@DimenRes dimenRes: Int) = appContext.resources.getDimensionPixelSize(dimenRes)

/**
 * Rounds to whole pixels first, so the dp result can differ slightly from the declared value.
 */
fun getDimenDp(@DimenRes dimenRes: Int) = getDimenPx(dimenRes).px2dp

fun getDimenSp(@DimenRes dimenRes: Int) = getDimenPx(dimenRes).px2sp

fun getString(@StringRes id: Int, vararg formatArgs: Any): String =
    appContext.getString(id, *formatArgs)
