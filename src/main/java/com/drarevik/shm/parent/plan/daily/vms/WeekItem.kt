/*
 * A week entry with a numeric id, a short name and a full name.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.tortetra.base.model.BaseBean

data class WeekItem(
    val id:Int,
    val nameSimple: String,
    val name:String
):BaseBean()
