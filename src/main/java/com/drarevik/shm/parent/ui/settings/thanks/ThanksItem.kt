/*
 * Pairs a name with a comment that may be null.
 */
package com.drarevik.shm.parent.ui.settings.thanks

import com.tortetra.base.model.BaseBean

data class ThanksItem(
    val name: String,
    val comment: String?
) : BaseBean()
