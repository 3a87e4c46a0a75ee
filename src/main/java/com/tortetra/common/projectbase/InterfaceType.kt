package com.tortetra.common.projectbase

/**
 * Keys under which Interfaces keeps the registered providers.
 */
enum class InterfaceType {
    TYPE_APP,
    TYPE_USER,
    TYPE_PRACTICE
}
