/*
 * Sets the status bar's look in one of two ways. setStatusBarColor sets the window's own bar
 * color. setStatusBarBackground makes that color transparent and paints a child view, tagged
 * android.R.id.custom, across the top of the decor view. The color path clears that view's
 * background so the window color shows through. Bar heights come from platform dimension
 * resources, with a 24dp fallback.
 */
package com.tortetra.common.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.tortetra.common.extension.getAppContext

const val MODE_NONE = 0
const val MODE_LIGHT = 1
const val MODE_DARK = 2
const val MODE_TRANSLUCENT = 3
const val DEFAULT_BAR_HEIGHT_DP = 24
const val TAG = "StatusBarUtil"
@set:JvmName("barHeightOverrideValue")
var barHeightOverride = 0
@set:JvmName("barColorOverrideValue")
var barColorOverride = 0

var barFlags = 0

@SuppressLint("DiscouragedApi")
fun getStatusBarHeight(): Int {
    // Looks up the dimension by name in the android package, and 0 means it is absent.
    val resourceId =
        getAppContext().resources.getIdentifier("status_bar_height", "dimen", "android");
    // Otherwise 24dp is converted with the system display metrics, giving 66 pixels at density
    // 2.75.
    if (resourceId > 0)
        return getAppContext().resources.getDimensionPixelSize(resourceId)

    // Fall back to the default height in dp
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        DEFAULT_BAR_HEIGHT_DP.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()
}

@SuppressLint("InternalInsetResource")
fun getNavigationBarHeight(): Int {
    // Uses the same lookup for navigation_bar_height, with the same 24dp fallback.
    val resourceId =
        getAppContext().resources.getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0)
        return getAppContext().resources.getDimensionPixelSize(resourceId)

    // Fall back to the default height in dp
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        DEFAULT_BAR_HEIGHT_DP.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()
}

fun setBarHeightOverride(height: Int) {
    barHeightOverride = height
}

fun Activity.setStatusBarDrawableById(@DrawableRes drawableId: Int){
    setStatusBarBackground(ContextCompat.getDrawable(this, drawableId))
}

fun Activity.setStatusBarBackground(drawable: Drawable?) {
    // The window color is made transparent so only the custom view's drawable shows behind the
    // bar.
    window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
    applyStatusBarView(window.decorView as ViewGroup, drawable = drawable)
}


fun setBarColorOverride(color: Int){
    barColorOverride = color
}


fun Activity.setStatusBarColor(@ColorInt color: Int) {
    val statusView =
        (window.decorView as ViewGroup).findViewById<View>(android.R.id.custom)
    if (statusView != null && statusView.background != null) {
        statusView.background = null
    }

    // These flags let content lay out behind the status bar, and the assignment replaces any
    // visibility flags set earlier.
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    // The window paints statusBarColor only when it draws system bar backgrounds and the
    // translucent flag is off.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = color
}


fun Activity.setStatusBarColorById(@ColorRes colorId: Int) {
    setStatusBarColor(ContextCompat.getColor(this, colorId))
}

// Adds or updates the status bar background view, identified by android.R.id.custom
fun applyStatusBarView(container: ViewGroup, @ColorInt color: Int = 0, drawable: Drawable? = null) {
    // The height comes from getStatusBarHeight when the view is first added, and later calls
    // change only its background.
    var statusView = container.findViewById<View>(android.R.id.custom)
    if (statusView == null) {
        statusView = View(container.context)
        statusView.id = android.R.id.custom

        applyBackground(statusView, drawable, color)
        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            getStatusBarHeight()
        )
        container.addView(statusView, lp)
    } else {
        applyBackground(statusView, drawable, color)
    }

}

/**
 * A non-null drawable wins. Otherwise the color is used, and the default 0 gives a fully
 * transparent background.
 */
fun applyBackground(view: View, drawable: Drawable?, color: Int){
    if (drawable != null){
        view.background = drawable
    }else {
        view.setBackgroundColor(color)
    }

}

fun Activity.setTransparentStatusBar() {
    setStatusBarColorById(android.R.color.transparent)
}
fun statusBarHeight(): Int = getStatusBarHeight()
