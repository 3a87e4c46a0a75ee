package com.tortetra.network.constant

/**
 * Server environment that NetWorkConstant.baseUrl is chosen by.
 */
enum class Environment {
    DEVELOP,
    STAGING,
    RELEASE
}
