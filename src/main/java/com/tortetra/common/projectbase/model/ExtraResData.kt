/*
 * Pairs a nullable type string with a nullable list of MedalBean entries.
 */
package com.tortetra.common.projectbase.model

data class ExtraResData(
    val type: String?,
    val data: List<MedalBean>?,
)
