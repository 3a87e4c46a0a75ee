/*
 * Module entry point. init configures the process-wide default EventBus to log subscriber
 * exceptions and events that have no subscriber, and setup installs the home routes.
 */
package com.tortetra.muhome

import android.content.Context
import com.tortetra.common.projectbase.IBaseModule
import org.greenrobot.eventbus.EventBus

class HomeMoudle : IBaseModule() {
    override fun init(context: Context) {
        // Must run before any EventBus.getDefault() call, because installing a default bus after
        // one exists throws.
        EventBus.builder()
            .logSubscriberExceptions(true)
            .logNoSubscriberMessages(true)
            .installDefaultEventBus()
    }

    override fun setup() {
        HomeRouter().install()
    }

}
