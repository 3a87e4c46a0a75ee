/*
 * Immutable plan type entry holding a tab title, an existence flag, and a nullable name, type,
 * subtype, subject, progress flag and book.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean

data class PlanTypeItem constructor(
    val tabTitle: String,
    val planName: String? = null,
    val existed: Boolean,
    val planType: Int?,
    val planSubtype: Int? = null,
    val subject: Int?,
    val hasProgress: Boolean?,
    val book: String? = null
) : BaseBean()
