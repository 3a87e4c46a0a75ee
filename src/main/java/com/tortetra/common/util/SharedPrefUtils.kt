/*
 * Wraps one private SharedPreferences file, opened on first use of the object, with typed getters
 * and two ways to write. The commit-prefixed methods stage a value on one shared editor and then
 * write synchronously through commit(). That commit also flushes anything else staged on the
 * editor, such as a clearAll. putBoolean and putInt instead open a fresh editor through the KTX
 * edit block, which applies asynchronously.
 */
package com.tortetra.common.util

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.core.content.edit
import com.tortetra.common.extension.getAppContext

object SharedPrefUtils {

    private var preferences: SharedPreferences
    /**
     * Lives as long as the object, and every commit-prefixed call and clearAll stage changes on
     * it.
     */
    private var editor: SharedPreferences.Editor
    private const val museumMacKey = "museum_mac"
    private val emptyInstance: SharedPrefUtils? = null

    /**
     * The same object, for callers that write SharedPrefUtils.instance.
     */
    val instance: SharedPrefUtils get() = this

    init {
        preferences = getAppContext().getSharedPreferences("^cache?welcome", MODE_PRIVATE)
        editor = preferences.edit()
    }

    fun clearAll() {
        // Only stages the clear, and nothing is removed until commit() runs.
        editor.clear()
    }

    fun commit() {
        editor.commit()
    }

    fun getAll2(): Map<String, *> {
        // Returns every key and value held in this preferences file.
        return preferences.all
    }

    fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun getFloat(key: String?, defaultValue: Float): Float {
        return preferences.getFloat(key, defaultValue)
    }

    fun getInt(key: String?, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun getLong(key: String?, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    fun getString(key: String?, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    fun commitBoolean(key: String?, value: Boolean) {
        editor.putBoolean(key, value)
        commit()
    }


    fun putBoolean(key: String?, value: Boolean) {
        preferences.edit { putBoolean(key, value) }
    }

    fun commitFloat(key: String?, value: Float) {
        editor.putFloat(key, value)
        commit()
    }

    fun commitInt(key: String?, value: Int) {
        editor.putInt(key, value)
        commit()
    }


    fun putInt(key: String?, value: Int) {
        preferences.edit {
            putInt(key, value)
        }
    }

    fun commitLong(key: String?, value: Long) {
        editor.putLong(key, value)
        commit()
    }

    fun commitString(key: String?, value: String?) {
        editor.putString(key, value)
        commit()
    }


}
