/*
 * A reusable no-op function object; invoking it just returns Unit.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

internal object DoNothing : () -> Unit {
    fun doNothing() = Unit

    override operator fun invoke() = doNothing()
}
