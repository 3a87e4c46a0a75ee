/*
 * Records one chosen option by its group id, option id, name and hint.
 */
package com.tortetra.zalretia.plancreate

data class PlanCreateSelectedOptionSnapshot(
    val groupId: String,
    val id: String,
    val name: String,
    val hint: String,
)
