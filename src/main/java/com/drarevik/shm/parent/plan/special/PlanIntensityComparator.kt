/*
 * Orders PlanIntensityBean items by ascending intensity using compareValues.
 */
package com.drarevik.shm.parent.plan.special

import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean

class PlanIntensityComparator : Comparator<PlanIntensityBean> {
    override fun compare(o: PlanIntensityBean, o1: PlanIntensityBean): Int {
        return compareValues(o.intensity, o1.intensity)
    }
}
