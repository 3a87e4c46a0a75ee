/*
 * Tracks a cache operation: idle, in progress, cached, failed or cancelled.
 */
package com.tortetra.common.projectbase.model

enum class CacheState {
    IDLE,
    CACHING,
    CACHED,
    ERROR,
    CANCELLED
}
