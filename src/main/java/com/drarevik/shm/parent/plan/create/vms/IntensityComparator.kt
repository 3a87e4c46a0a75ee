/*
 * Sorts PlanIntensityBean values by ascending intensity; compareValues ranks a null intensity
 * first.
 */
package com.drarevik.shm.parent.plan.create.vms

import kotlin.comparisons.compareValues

class IntensityComparator : Comparator<PlanIntensityBean> {
    override fun compare(o1: PlanIntensityBean, o2: PlanIntensityBean): Int {
        return compareValues(o1.intensity, o2.intensity)
    }

}
