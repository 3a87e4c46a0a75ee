/*
 * Turns the controller into a one-argument function that passes each Chinese display item to
 * controller.emitStrokeEvent.
 */
package com.tortetra.zalretia.errpractice

import com.tortetra.zalretia.highrateerrandweak.HighRateChineseSimpleDisplayItem

private class ErrPracticeContentStrokeReference(
    private val controller: ShareUiErrPracticeController
) : (HighRateChineseSimpleDisplayItem) -> Unit {
    override fun invoke(item: HighRateChineseSimpleDisplayItem) {
        controller.emitStrokeEvent(item)
    }
}
