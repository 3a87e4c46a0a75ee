/*
 * One filter option: an id, mutable content text and a count.
 */
package com.drarevik.pratices.ui.tools.weak

import com.tortetra.base.model.BaseBean

data class ErrBookWeakFilterOption(
    val id: Int,
    var content: String,
    val count: Int,
): BaseBean()
