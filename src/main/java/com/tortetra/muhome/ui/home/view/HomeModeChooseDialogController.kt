/*
 * Holds an optional visibility query plus show and dismiss callbacks, which default to doing
 * nothing.
 */
package com.tortetra.muhome.ui.home.view

class HomeModeChooseDialogController(
    var isShow: (() -> Boolean)? = null,
    var onShow: () -> Unit = { },
    var onDismiss: () -> Unit = { },
)
