/*
 * Immutable record of one plan-create request's outcome: its request type, its id, an optional
 * string payload and a success flag.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequestType

internal data class PendingCreateResult(
    val taskType: ShareUiPlanCreateRequestType,
    val requestId: Long,
    val stringData: String?,
    val isSuccess: Boolean
) : BaseBean()
