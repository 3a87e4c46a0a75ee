/*
 * Lists three keyboard variants, each carrying a fixed integer value.
 */
package com.tortetra.common.projectbase.model

enum class KeyboardType(val value: Int) {
    ENG_COLOR(1),
    ENG_YUAN(2),
    ENG_WHITE(3)
}
