/*
 * Maps the app's subject category to the error-notebook category used by the shared notebook UI.
 */
package com.drarevik.shm.parent.plan.special.modify.vms

import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

/**
 * Thin wrapper around the extension below.
 */
internal fun mapCategoryToNotebook(
    categoryType: CategoryType
): ShareUiErrNotebookCategory {
    return categoryType.toNotebookCategory()
}

internal fun CategoryType.toNotebookCategory(): ShareUiErrNotebookCategory {
    // Any category other than the three listed falls back to Math.
    return when (this) {
        CategoryType.MATH -> ShareUiErrNotebookCategory.Math
        CategoryType.CHINESE -> ShareUiErrNotebookCategory.Chinese
        CategoryType.ENGLISH -> ShareUiErrNotebookCategory.English
        else -> ShareUiErrNotebookCategory.Math
    }
}
