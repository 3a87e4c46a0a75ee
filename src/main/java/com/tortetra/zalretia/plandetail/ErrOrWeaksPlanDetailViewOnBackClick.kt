package com.tortetra.zalretia.plandetail

/**
 * Wraps the controller's back handling as a callback with no arguments.
 */
internal class ErrOrWeaksPlanDetailViewOnBackClick(
    private val controller: ShareUiErrOrWeaksPlanDetailController,
) : () -> Unit {
    override fun invoke() {
        controller.onBackClick()
    }
}
