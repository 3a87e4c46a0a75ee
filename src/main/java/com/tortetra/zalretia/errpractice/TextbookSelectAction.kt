/*
 * Binds a textbook index to the controller so that a no-argument click handler can report that
 * index through onTextbookSelected.
 */
package com.tortetra.zalretia.errpractice

internal class TextbookSelectAction(
    private val controller: ShareUiErrPracticeController,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        controller.onTextbookSelected(index)
    }
}
