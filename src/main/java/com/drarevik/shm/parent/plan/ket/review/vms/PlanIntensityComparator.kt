/*
 * Comparator on intensity alone, so equal intensities compare as 0, and a stable sort keeps their
 * input order.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean

//对PlanIntensityBean按强度升序排序，排在第一个的是最低强度选项
class PlanIntensityComparator : Comparator<PlanIntensityBean> {
    override fun compare(o1: PlanIntensityBean, o2: PlanIntensityBean): Int = compareValues(o1.intensity, o2.intensity)
}
