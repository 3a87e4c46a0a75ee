package com.tortetra.biz.user.vip.pay

/**
 * Which VIP plan a privilege belongs to: every plan, or the family plan only.
 */
enum class ProPrivilegeType {
    ALL,
    FAMILY,
}
