/*
 * Wraps the record list, which defaults to null, so callers must handle null.
 */
package com.tortetra.biz.user.vip.detail

import com.tortetra.base.model.BaseBean

data class ProDetailRecordListData(
    val list: List<ProDetailRecordItem>? = null
) : BaseBean()
