package com.tortetra.eventbus

/**
 * Account events posted on the default EventBus.
 */
enum class EventMessages {
    LOGIN,
    LOGOUT,
    USER_CHANGED
}
