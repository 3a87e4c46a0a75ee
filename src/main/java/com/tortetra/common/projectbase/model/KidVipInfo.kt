/*
 * Holds VIP status, end date and type; defaults describe a non-VIP family-type record.
 */
package com.tortetra.common.projectbase.model

data class KidVipInfo(
    val status: VIPStatus = VIPStatus.NONE,
    val endDate: String = "",
    val type: Int = VIPType.FAMILY.value,
) {
    /**
     * True only when status is VIP, and recomputed on each read.
     */
    val isVip get() = status == VIPStatus.VIP
}
