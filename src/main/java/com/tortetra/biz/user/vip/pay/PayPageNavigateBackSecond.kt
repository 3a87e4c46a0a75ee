/*
 * A second shared callback that also pops ZNavigator's back stack once each time it is invoked.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.navigation.ZNavigator

class PayPageNavigateBackSecond private constructor() : Function0<Unit> {
    override fun invoke() = navigateBack()

    fun navigateBack() {
        ZNavigator.popBack()
    }

    companion object {
        val instance = PayPageNavigateBackSecond()
    }
}
