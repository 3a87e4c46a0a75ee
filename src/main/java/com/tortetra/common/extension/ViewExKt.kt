/*
 * Wraps click and long-click listeners around plain lambdas.
 */
package com.tortetra.common.extension

import android.view.View

fun View.setClickHandler(block: () -> Unit) {
  setOnClickListener { block() }
}

fun View.setLongClickHandler(consume: Boolean = true, block: () -> Unit) {
  setOnLongClickListener {
    block()
    // True consumes the long press.
    consume
  }
}
