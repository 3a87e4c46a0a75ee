/*
 * Groups nullable TextbookProgressBean entries for the chinese, math and english subjects.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean

data class TextbookProgressData(
    val chinese: TextbookProgressBean?,
    val math: TextbookProgressBean?,
    val english: TextbookProgressBean?) : BaseBean() {
}
