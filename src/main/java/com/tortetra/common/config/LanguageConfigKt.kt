/*
 * Exposes a single lazily created LanguageConfig bound to localeKey, reachable through instance,
 * getInstance (requireInstance from Java) and getLanguageConfig.
 */
@file:JvmName("LanguageConfigKt")

package com.tortetra.common.config

const val localeKey = "KEY_LOCALE"

private val lazyInstance: Lazy<LanguageConfig> = lazy { createConfig() }

private fun createConfig(): LanguageConfig {
    return LanguageConfig(localeKey)
}

val instance: LanguageConfig
    get() = lazyInstance.value

@JvmName("requireInstance")
fun getInstance(): LanguageConfig = instance

fun getLanguageConfig(): LanguageConfig = instance
