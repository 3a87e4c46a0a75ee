/*
 * Shows toasts drawn as a centred, rounded TextView. Each show function, on a Context, View,
 * Fragment or with no receiver, ends in createToast, either directly with text or via
 * makeToastRes, which first resolves a string resource. Views use their own context, fragments
 * fall back to getAppContext() when detached, and receiverless functions use getAppContext().
 */
package com.tortetra.common.extension

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import kotlin.PublishedApi

@PublishedApi
internal fun Context.makeToastRes(@StringRes resId: Int, duration: Int): Toast {
  // The resource text keeps any styling spans because it stays a CharSequence rather than a
  // String.
  return createToast(getStringText(resId), duration)
}

@PublishedApi
internal fun Context.createToast(text: CharSequence, duration: Int): Toast {
  // On API 25 the toast is built on a SafeToastCtx wrapper
  val safeContext = if (Build.VERSION.SDK_INT == 25) SafeToastCtx(this) else this
  val view = TextView(safeContext).apply {
    this.text = text
    gravity = Gravity.CENTER
    setTextColor(Color.WHITE)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    // Longer messages are cut to two lines.
    maxLines = 2
    background = GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      // Sizes scale with density through dpToPx: at density 2.0 this 8 dp radius becomes 16 px.
      cornerRadius = safeContext.dpToPx(8f)
      // Alpha 0xCC makes the black fill about 80% opaque (204 of 255) behind the white text.
      setColor(0xCC000000.toInt())
    }
    // Padding needs whole pixels, so the floats are truncated: 10 dp at density 1.75 is 17.5,
    // giving 17.
    setPadding(
      safeContext.dpToPx(16f).toInt(),
      safeContext.dpToPx(10f).toInt(),
      safeContext.dpToPx(16f).toInt(),
      safeContext.dpToPx(10f).toInt()
    )
  }
  return Toast(safeContext).apply {
    this.duration = duration
    this.view = view
    setGravity(Gravity.CENTER, 0, 0)
  }
}

/**
 * Returns a Float so callers choose the rounding; for example, 16 dp at density 3.0 is 48 px.
 */
fun Context.dpToPx(dp: Float): Float {
  return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}
fun Context.getStringText(@StringRes stringResId: Int): CharSequence {
  return resources.getText(stringResId)
}
@PublishedApi
internal fun Fragment.discardFragment() {
  // Intentionally does nothing
}

fun Context.getLayoutInflater(): LayoutInflater {
  return getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
}

fun Context.getWindowManager(): WindowManager {
  return getSystemService(Context.WINDOW_SERVICE) as WindowManager
}

/**
 * A detached fragment has a null context, so this returns getAppContext() instead.
 */
fun Fragment.contextOrApp(): Context {
  return this.context ?: getAppContext()
}

fun Context.showShortText(msg: CharSequence) {
  createToast(msg, Toast.LENGTH_SHORT).show()
}

fun Context.showLongText(msg: CharSequence) {
  createToast(msg, Toast.LENGTH_LONG).show()
}

fun Context.showShortRes(@StringRes msgResId: Int) {
  makeToastRes(msgResId, Toast.LENGTH_SHORT).show()
}

fun Context.showLongRes(@StringRes msgResId: Int) {
  makeToastRes(msgResId, Toast.LENGTH_LONG).show()
}

fun android.view.View.showShortText(msg: CharSequence) = context.showShortText(msg)

fun android.view.View.showLongText(msg: CharSequence) = context.showLongText(msg)

fun android.view.View.showShortRes(@StringRes msgResId: Int) = context.showShortRes(msgResId)

fun android.view.View.showLongRes(@StringRes msgResId: Int) = context.showLongRes(msgResId)

fun Fragment.showShortText(msg: CharSequence) = contextOrApp().showShortText(msg)

fun Fragment.showLongText(msg: CharSequence) = contextOrApp().showLongText(msg)

fun Fragment.showShortRes(@StringRes msgResId: Int) = contextOrApp().showShortRes(msgResId)

fun Fragment.showLongRes(@StringRes msgResId: Int) = contextOrApp().showLongRes(msgResId)

fun showAppShortText(msg: CharSequence) = getAppContext().showShortText(msg)

fun showAppLongText(msg: CharSequence) = getAppContext().showLongText(msg)

fun showAppShortRes(@StringRes msgResId: Int) = getAppContext().showShortRes(msgResId)

fun showAppLongRes(@StringRes msgResId: Int) = getAppContext().showLongRes(msgResId)

/**
 * Other names the callers use for showAppShortText / showAppLongText.
 */
fun showShortAppText(text: CharSequence) = showAppShortText(text)

fun showLongAppText(text: CharSequence) = showAppLongText(text)

/**
 * The receiver compiles to a first parameter, so without its own JVM name this would clash with
 * showShortAppText(CharSequence) above.
 */
@JvmName("showShortAppTextOf")
fun CharSequence.showShortAppText() = showAppShortText(this)

fun CharSequence.showShort() = showAppShortText(this)

/**
 * Despite the Res name, this overload takes text and shows it as is; the Int overload below
 * resolves a resource.
 */
fun showShortAppRes(text: CharSequence) = showAppShortText(text)

fun showShortAppRes(@StringRes msgResId: Int) = showAppShortRes(msgResId)
