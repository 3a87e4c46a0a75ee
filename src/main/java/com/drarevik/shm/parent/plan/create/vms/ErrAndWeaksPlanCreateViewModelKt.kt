/*
 * Converts a base subject category into the category type the error-notebook UI uses.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

fun CategoryType.toErrNotebookCategory(): ShareUiErrNotebookCategory {
    // Math, Chinese and English map to themselves; every other category falls back to Math.
    return when (this) {
        CategoryType.MATH -> ShareUiErrNotebookCategory.Math
        CategoryType.CHINESE -> ShareUiErrNotebookCategory.Chinese
        CategoryType.ENGLISH -> ShareUiErrNotebookCategory.English
        else -> ShareUiErrNotebookCategory.Math
    }
}
