/*
 * Serializable integer point; only y can change after construction, x cannot.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

@Serializable
data class PRWordCoordinate(val x: Int, var y: Int)
