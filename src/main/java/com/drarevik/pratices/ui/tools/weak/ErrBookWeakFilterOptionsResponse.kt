/*
 * Carries the filter option list and an optional default option id.
 */
package com.drarevik.pratices.ui.tools.weak

import com.tortetra.base.model.BaseBean

data class ErrBookWeakFilterOptionsResponse(
    val option: List<ErrBookWeakFilterOption>,
    val defaultOptionId: Int?,
): BaseBean()
