// Stand-in for Tencent MMKV (com.tencent:mmkv): the real library needs its native code, which does not
// load on the JVM. This keeps the members the app calls and stores the values in SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) : SharedPreferences, SharedPreferences.Editor {

    companion object {
        private var appContext: Context? = null
        private var defaultInstance: MMKV? = null

        /**
         * Returns the storage root, as MMKV does.
         */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            defaultInstance = null
            return appContext!!.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV = defaultInstance ?: MMKV(
            checkNotNull(appContext) { "You should Call MMKV.initialize() first." }
                .getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)
        ).also { defaultInstance = it }
    }

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()
    fun encode(key: String, value: Float): Boolean = prefs.edit().putFloat(key, value).commit()
    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)
    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    /** Writes are already stored when they are made. */
    fun sync() {}

    // SharedPreferences
    override fun getAll(): MutableMap<String, *> = prefs.all
    override fun getString(key: String?, defValue: String?): String? = prefs.getString(key, defValue)
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = prefs.getStringSet(key, defValues)
    override fun getInt(key: String?, defValue: Int): Int = prefs.getInt(key, defValue)
    override fun getLong(key: String?, defValue: Long): Long = prefs.getLong(key, defValue)
    override fun getFloat(key: String?, defValue: Float): Float = prefs.getFloat(key, defValue)
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)
    override fun contains(key: String?): Boolean = prefs.contains(key)
    override fun edit(): SharedPreferences.Editor = this
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        prefs.registerOnSharedPreferenceChangeListener(listener)
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    // SharedPreferences.Editor: like MMKV, every write is stored at once.
    override fun putString(key: String?, value: String?): SharedPreferences.Editor = apply { prefs.edit().putString(key, value).commit() }
    override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor = apply { prefs.edit().putStringSet(key, values).commit() }
    override fun putInt(key: String?, value: Int): SharedPreferences.Editor = apply { prefs.edit().putInt(key, value).commit() }
    override fun putLong(key: String?, value: Long): SharedPreferences.Editor = apply { prefs.edit().putLong(key, value).commit() }
    override fun putFloat(key: String?, value: Float): SharedPreferences.Editor = apply { prefs.edit().putFloat(key, value).commit() }
    override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor = apply { prefs.edit().putBoolean(key, value).commit() }
    override fun remove(key: String?): SharedPreferences.Editor = apply { prefs.edit().remove(key).commit() }
    override fun clear(): SharedPreferences.Editor = apply { prefs.edit().clear().commit() }
    override fun commit(): Boolean = true
    override fun apply() {}
}
