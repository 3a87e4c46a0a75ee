package com.tortetra.common.util

import android.content.Context
import com.tortetra.common.config.Language
import java.util.Locale

object LanguageUtils {
    /**
     * Sets the locale of the given context's resources, so an activity created afterwards shows the chosen language.
     */
    @Suppress("DEPRECATION")
    fun applyLanguage(context: Context, language: Language) {
        val locale = Locale(language.locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
