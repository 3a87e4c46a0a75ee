/*
 * Orders PlanIntensityBean items by their intensity values, using compareValues, so null
 * intensities sort first.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean

class IntensityOptionComparator : Comparator<PlanIntensityBean> {
    override fun compare(o1: PlanIntensityBean, o2: PlanIntensityBean): Int = compareValues(o1.intensity, o2.intensity)
}
