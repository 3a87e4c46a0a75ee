package com.tortetra.common.config

/**
 * App languages; locale is the value LanguageConfig saves under its key.
 */
enum class Language(val locale: String) {
    CN("zh"),
    EN("en"),
    AR("ar");

    companion object {
        /**
         * Unknown or empty values fall back to CN, the app's default.
         */
        fun getLanguage(locale: String?): Language = entries.firstOrNull { it.locale == locale } ?: CN
    }
}
