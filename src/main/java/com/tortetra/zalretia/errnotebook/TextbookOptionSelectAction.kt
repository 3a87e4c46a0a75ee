/*
 * A no-argument callback that passes the captured option's key to the controller's
 * onTextbookSelected.
 */
package com.tortetra.zalretia.errnotebook

internal class TextbookOptionSelectAction(
    private val controller: ShareUiErrNotebookController,
    private val option: ShareUiErrNotebookDropdownOption,
) : () -> Unit {
    override fun invoke() {
        controller.onTextbookSelected(option.key)
    }
}
