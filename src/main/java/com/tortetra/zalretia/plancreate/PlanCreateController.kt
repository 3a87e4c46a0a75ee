/*
 * Returns the given initial plan type, or HighRateErr when it is null; the category argument is
 * not read.
 */
package com.tortetra.zalretia.plancreate

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

internal fun resolveInitialPlanType(
    category: ShareUiErrNotebookCategory,
    initialPlanType: ShareUiPlanCreatePlanType?,
): ShareUiPlanCreatePlanType = initialPlanType ?: ShareUiPlanCreatePlanType.HighRateErr
