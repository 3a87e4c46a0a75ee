/*
 * A selectable item pairing a numeric id with its display name, built on BaseBean.
 */
package com.drarevik.shm.parent.plan.view

import com.tortetra.base.model.BaseBean

data class EngScopeSelectItem(
    val id: Int,
    val name: String,
) : BaseBean()
