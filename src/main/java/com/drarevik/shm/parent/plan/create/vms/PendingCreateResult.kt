package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequestType

/**
 * Holds one create request's outcome, keyed by its type and request id.
 */
private data class PendingCreateResult(
    val type: ShareUiPlanCreateRequestType,
    val requestId: Long,
    val jsonString: String?,
    val success: Boolean
) : BaseBean()
