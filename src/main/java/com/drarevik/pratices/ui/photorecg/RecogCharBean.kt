/*
 * Immutable pairing of one non-null character string with its RecogLocationBean rectangle.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class RecogCharBean(val character: String, val location: RecogLocationBean): BaseBean()
