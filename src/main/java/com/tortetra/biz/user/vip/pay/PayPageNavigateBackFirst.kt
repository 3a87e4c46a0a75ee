/*
 * A shared, argument-free callback that pops ZNavigator's back stack once each time it is invoked.
 */
package com.tortetra.biz.user.vip.pay

import com.tortetra.navigation.ZNavigator

class PayPageNavigateBackFirst private constructor() : Function0<Unit> {
    override fun invoke() = navigateBack()

    fun navigateBack() {
        ZNavigator.popBack()
    }

    companion object {
        val instance = PayPageNavigateBackFirst()
    }
}
