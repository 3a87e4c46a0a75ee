package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.PlanType

fun PlanTypeRes.toPlanTypeGroups(): List<PlanTypeGroup> {
    return buildPlanTypeGroups(this)
}

private fun MutableList<PlanTypeGroup>.addGroup(
    key: String,
    title: String,
    items: List<PlanTypeItem>?
) {
    // A null or empty subject list adds no group, so that subject is left out of the choices
    // entirely.
    if (items.isNullOrEmpty()) return
    add(
        PlanTypeGroup(
            key = key,
            title = title,
            // Legacy pet plans are left out of the choices
            items = items.filterNot { it.planType == PlanType.LEGACY_PET.type }
        )
    )
}

private fun buildPlanTypeGroups(res: PlanTypeRes): List<PlanTypeGroup> {
    // Groups always come out in the order Chinese, English, math.
    return buildList {
        addGroup("chinese", "语文", res.chinese)
        addGroup("english", "英语", res.english)
        addGroup("math", "数学", res.math)
    }
}
