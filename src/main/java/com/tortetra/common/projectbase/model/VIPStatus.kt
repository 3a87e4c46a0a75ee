/*
 * Two-state membership flag with no stored value; NONE has ordinal 0, VIP 1.
 */
package com.tortetra.common.projectbase.model

enum class VIPStatus {
    NONE, VIP
}
