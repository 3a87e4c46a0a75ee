/*
 * Hides, shows and queries the soft keyboard through the InputMethodManager obtained with
 * systemService. The View variants pass the View's own context to the Context versions. Hiding
 * needs a window token, and showing needs the view to hold focus first.
 */
package com.tortetra.common.extension

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.tortetra.common.systemservice.systemService

/**
 * 隐藏指定Activity的键盘
 */
inline fun Context.hideKeyboardInActivity(activity: Activity) {
    // Falls back to the decor view so that a window token is available even when no view has
    // focus.
    val currentFocus = activity.currentFocus ?: activity.window.decorView
    systemService<InputMethodManager>(Context.INPUT_METHOD_SERVICE).hideSoftInputFromWindow(currentFocus.windowToken, 0)
}

/**
 * 隐藏指定view的键盘
 */
fun Context.hideKeyboardForView(view: View) {
    systemService<InputMethodManager>(Context.INPUT_METHOD_SERVICE).hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * 隐藏View的键盘，内部转换为 Context.hideKeyboardForView 方法
 */
inline fun View.hideKeyboardForViewOf(view: View) {
    context.hideKeyboardForView(view)
}

/**
 * 检查键盘是否开启，内部转换为 Context.isKeyboardActive 方法
 */
inline fun View.checkKeyboardActive(): Boolean {
    return context.isKeyboardActive()
}

/**
 * 输入法是否处于活动状态
 */
fun Context.isKeyboardActive(): Boolean {
    // Reports whether the input method is active; this is not a direct visibility check.
    return systemService<InputMethodManager>(Context.INPUT_METHOD_SERVICE).isActive
}

/**
 * 显示指定view的键盘
 */
fun Context.showKeyboard(view: View) {
    view.apply {
        // showSoftInput acts on the focused view, so the view is made focusable before
        // requestFocus is called.
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    systemService<InputMethodManager>(Context.INPUT_METHOD_SERVICE).showSoftInput(view, InputMethodManager.SHOW_FORCED)
}


/**
 * 显示View的键盘，内部转换为 Context.showKeyboard 方法
 */
inline fun View.showKeyboardForView(view: View) {
    context.showKeyboard(view)
}
