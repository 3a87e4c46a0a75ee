/*
 * Groups three lists of name-and-comment entries; any of the lists may be null.
 */
package com.drarevik.shm.parent.ui.settings.thanks

import com.tortetra.base.model.BaseBean

data class ThanksResData(
    val actors: List<ThanksItem>?,
    val experts: List<ThanksItem>?,
    val devs: List<ThanksItem>?
) : BaseBean()
