/*
 * Keeps the latest non-blank server date in a volatile field so other threads see each write. When
 * nothing is stored, readers get the current date formatted as yyyy-MM-dd.
 */
package com.tortetra.common.util

object ServerDateStore {
    @Volatile
    private var storedDate: String? = null

    fun setServerDate(value: String?) {
        // Null or blank values are ignored, so only clearServerDate empties the store.
        if (!value.isNullOrBlank()) {
            storedDate = value
        }
    }

    fun getServerDate(): String = storedDate?.takeIf { it.isNotBlank() }
        ?: formatCurrentDate("yyyy-MM-dd")

    fun clearServerDate() {
        storedDate = null
    }

    /**
     * The same store under the names callers use.
     */
    val instance: ServerDateStore get() = this

    /**
     * The JVM accessors are renamed so they do not clash with getServerDate and setServerDate.
     */
    @get:JvmName("serverDateValue")
    @set:JvmName("serverDateValue")
    var serverDate: String
        get() = getServerDate()
        set(value) = setServerDate(value)

    fun update(value: String?) = setServerDate(value)

    fun save(value: String?) = setServerDate(value)

    fun saveServerDate(value: String?) = setServerDate(value)

    fun updateServerDate(value: String?) = setServerDate(value)
}
