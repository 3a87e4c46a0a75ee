/*
 * Pairs a word's text content with its pid as a BaseBean.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.tortetra.base.model.BaseBean

data class DiyWordInfo(
    val pid: String,
    val content: String
) :BaseBean()
