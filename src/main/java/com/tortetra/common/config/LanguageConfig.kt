/*
 * Holds the app's chosen Language for one storage key, keeping it in four places: a cached field,
 * defaultMmkv storage, a lazily created StateFlow, and appContext's locale. getLanguage fills the
 * cache from storage on first use. When nothing is stored, it picks AR for an Arabic system locale
 * and CN otherwise, and saves that choice through applyLanguage. The flow is referenced weakly
 * here, so once nothing keeps it alive, the next request builds a fresh one from getLanguage().
 */
package com.tortetra.common.config

import com.tortetra.common.extension.appContext
import com.tortetra.common.util.defaultMmkv
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import java.lang.ref.WeakReference
import java.util.Locale

class LanguageConfig(val key: String) {

    private var language: Language? = null

    @Volatile
    private var flowRef: WeakReference<MutableStateFlow<Language>>? = null


    val isChinese: Boolean
        get() = getLanguage() == Language.CN

    val isEnglish: Boolean
        get() = getLanguage() == Language.EN

    val isArabic: Boolean
        get() = getLanguage() == Language.AR

    // Obtains the state flow from getLanguageFlow() when first read
    private val isArLazy: Lazy<Flow<Boolean>> = lazy {
        getLanguageFlow().map { lang ->
            lang == Language.AR
        }
    }

    val isArFlow: Flow<Boolean>
        get() = isArLazy.value

    /**
     * The first check runs without locking. The second check, under this instance's lock, stops
     * two racing threads from each creating and publishing their own flow.
     */
    fun getLanguageFlow(): StateFlow<Language> =
        flowRef?.get() ?: synchronized(this) {
            flowRef?.get() ?: MutableStateFlow(getLanguage()).apply {
                flowRef = WeakReference(this)
            }
        }

    /**
     * The same flow as getLanguageFlow(), under the names callers use.
     */
    @get:JvmName("languageFlowValue")
    val languageFlow: StateFlow<Language>
        get() = getLanguageFlow()

    fun languageFlow(): StateFlow<Language> = getLanguageFlow()

    fun isRtl(): Boolean = getLanguage() == Language.AR

    /**
     * The cached field is set before storage and the flow, so any flow created afterwards starts
     * from the new value. Only an existing flow gets updated, and appContext is then replaced by a
     * context built with the new locale.
     */
    fun applyLanguage(language: Language) {
        this.language = language
        defaultMmkv.encode(key, language.locale)
        flowRef?.get()?.value = language
        appContext.run {
            val newConfig = resources.configuration.apply {
                setLocale(Locale(language.locale))
            }
            createConfigurationContext(newConfig)
        }.also {
            appContext = it
        }
    }

    fun getLanguage(): Language {
        language ?: run {
            // A missing or null stored value is treated as "", which triggers the system-locale
            // default.
            var langStr = defaultMmkv.decodeString(key, "") ?: ""
            if (langStr == "") {
                // Nothing saved yet: follow the system locale
                if (Locale.getDefault().language == "ar") {
                    langStr = Language.AR.locale
                    applyLanguage(Language.AR)
                } else {
                    langStr = Language.CN.locale
                    applyLanguage(Language.CN)
                }
            }
            // When a default was just chosen, applyLanguage has already set the field, and this
            // assignment sets it again from the same locale string.
            language = Language.getLanguage(langStr)
        }
        return language!!
    }
}
