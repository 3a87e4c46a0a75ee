/*
 * Maps integer status codes to plan states.
 */
package com.tortetra.zalretia.planmodify

enum class ShareUiErrAndWeaksPlanModifyStatus(val value: Int) {
    Pending(1),
    Running(2),
    Paused(3),
    Completed(4),
    Stopped(5);

    companion object {
        fun fromValue(value: Int?): ShareUiErrAndWeaksPlanModifyStatus {
            // Null or unknown codes, such as 9, fall back to Running rather than Pending.
            return entries.firstOrNull { it.value == value } ?: Running
        }
    }
}
