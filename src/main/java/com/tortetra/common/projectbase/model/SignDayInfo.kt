/*
 * Holds one day's week label, date string and integer count.
 */
package com.tortetra.common.projectbase.model

data class SignDayInfo(val week: String, val date: String, val count: Int)
