/*
 * Bundles a list of PlanTypeItem under one key and title.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean

data class PlanTypeGroup(
    val key: String,
    val title: String,
    val items: List<PlanTypeItem>,
) : BaseBean()
