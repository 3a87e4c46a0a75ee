/*
 * Reads colors, drawables, arrays, dimensions and strings through the application context, so
 * callers need no Context of their own. Dimension helpers first take the rounded pixel size, then
 * convert it with px2dp or px2sp. Every string alias and Int extension routes to getString2, which
 * formats only when arguments are given.
 */
package com.tortetra.common.util

import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.tortetra.common.extension.appContext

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
 * Converts the already rounded integer pixel size, so the dp value carries that rounding.
 */
fun getDimenDp(@DimenRes dimenRes: Int) = getDimenPx(dimenRes).px2dp

fun getDimenSp(@DimenRes dimenRes: Int) = getDimenPx(dimenRes).px2sp

/**
 * Always formats, even with no arguments, so a stored "%%" comes back as "%" here but stays "%%"
 * through getString2.
 */
fun getString(@StringRes id: Int, vararg formatArgs: Any): String =
    appContext.getString(id, *formatArgs)

/**
 * Callers use these other names for getString; each one reads the string the same way.
 */
fun getString2(@StringRes id: Int, vararg formatArgs: Any?): String =
    if (formatArgs.isEmpty()) appContext.getString(id) else appContext.getString(id, *formatArgs)

/**
 * Without this name it would compile to the same static getString2(int, Object[]) signature as the
 * top-level function and clash.
 */
@JvmName("getString2Of")
fun Int.getString2(vararg formatArgs: Any?): String = com.tortetra.common.util.getString2(this, *formatArgs)

fun getResString(@StringRes id: Int, vararg formatArgs: Any?): String = getString2(id, *formatArgs)

fun rString(@StringRes id: Int, vararg formatArgs: Any?): String = getString2(id, *formatArgs)

fun resString(@StringRes id: Int, vararg formatArgs: Any?): String = getString2(id, *formatArgs)

fun stringRes(@StringRes id: Int, vararg formatArgs: Any?): String = getString2(id, *formatArgs)

fun getStringRes(@StringRes id: Int, vararg formatArgs: Any?): String = getString2(id, *formatArgs)

fun getStringResource(@StringRes id: Int, vararg formatArgs: Any?): String = getString2(id, *formatArgs)

fun formatString(@StringRes id: Int, vararg formatArgs: Any?): String = getString2(id, *formatArgs)

/**
 * Renamed on the JVM for the same signature clash with the top-level formatString.
 */
@JvmName("formatStringOf")
fun Int.formatString(vararg formatArgs: Any?): String = getString2(this, *formatArgs)

fun Int.toResString(vararg formatArgs: Any?): String = getString2(this, *formatArgs)

/**
 * Passes no arguments, so the raw string is returned unformatted.
 */
val Int.resString: String get() = getString2(this)

val Int.string2: String get() = getString2(this)

val Int.asString: String get() = getString2(this)

/**
 * Renamed because it would clash with the top-level getString(int, Object[]).
 */
@JvmName("getStringOf")
fun Int.getString(vararg formatArgs: Any?): String = getString2(this, *formatArgs)
