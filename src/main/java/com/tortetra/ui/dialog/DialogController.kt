/*
 * Holds show and dismiss callbacks, which must be assigned before use when built without
 * arguments.
 */
package com.tortetra.ui.dialog

class DialogController() {

    lateinit var onShow: () -> Unit

    lateinit var onDismiss: () -> Unit

    constructor(
        onShow: () -> Unit,
        onDismiss: () -> Unit
    ) : this() {
        this.onShow = onShow
        this.onDismiss = onDismiss
    }
}
