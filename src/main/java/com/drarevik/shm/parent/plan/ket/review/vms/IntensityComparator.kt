/*
 * Orders any objects by their PlanIntensityBean intensity; non-PlanIntensityBean arguments throw
 * ClassCastException.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean

class IntensityComparator<T : Any> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as PlanIntensityBean).intensity, (o2 as PlanIntensityBean).intensity)
    }
}
