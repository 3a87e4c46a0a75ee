/*
 * One home list row tagged by type, with optional text, plan item or mistake card, each defaulting
 * to null.
 */
package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean

data class HomeListItem(
    val type: HomeListItemType,
    val content: String? = null,
    val planItemData: HomePlanItemBean? = null,
    val mistakeCard: HomeMistakeCardBean? = null
) : BaseBean()
