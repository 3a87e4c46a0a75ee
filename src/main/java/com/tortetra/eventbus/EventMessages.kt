package com.tortetra.eventbus

/**
 * Messages posted on the EventBus when the signed-in user changes.
 */
enum class EventMessages {
    LOGIN,
    LOGOUT,
    USER_CHANGED,
}
