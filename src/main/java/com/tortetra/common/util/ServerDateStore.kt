package com.tortetra.common.util

object ServerDateStore {
    @Volatile
    private var serverDate: String? = null

    /**
     * Null or blank input is ignored, keeping the previous date.
     */
    fun setServerDate(value: String?) {
        if (!value.isNullOrBlank()) {
            serverDate = value
        }
    }

    /**
     * Without a stored date, today's date is returned as yyyy-MM-dd.
     */
    fun getServerDate(): String = serverDate?.takeIf { it.isNotBlank() }
        ?: formatCurrentDate("yyyy-MM-dd")

    fun clearServerDate() {
        serverDate = null
    }
}
