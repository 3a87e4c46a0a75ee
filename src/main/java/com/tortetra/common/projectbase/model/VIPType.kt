/*
 * Maps each VIP kind to its own Int code: FAMILY is 1, PERSONAL is 2.
 */
package com.tortetra.common.projectbase.model

enum class VIPType(val value:Int) {
    FAMILY(1), PERSONAL(2)
}
