/*
 * Immutable value holding a character string, a direction code and a location; each field is
 * nullable, so any missing value stays null.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean
import com.tortetra.common.projectbase.model.PicRecogWordLocation

data class PicRecogWordBean(val id: String?, val character: String?,
                            val direction: Int?,
                            val location: PicRecogWordLocation?): BaseBean()
