/*
 * Holds four PRWordCoordinate corners; unlike them, this class is not marked @Serializable.
 */
package com.tortetra.common.projectbase.model

data class PicRecogWordLocation(
        val topLeft: PRWordCoordinate,
        val topRight: PRWordCoordinate,
        val rightBottom: PRWordCoordinate,
        val leftBottom: PRWordCoordinate
)
