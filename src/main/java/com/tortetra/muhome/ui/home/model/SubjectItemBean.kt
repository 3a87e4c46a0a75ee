/*
 * Immutable subject entry whose id, name, description and cover are all required.
 */
package com.tortetra.muhome.ui.home.model

import com.tortetra.base.model.BaseBean

data class SubjectItemBean(
    val id: Int,
    val name: String,
    val desc:String,
    val cover: String
) : BaseBean()
