/*
 * Maps a subject category onto the error-notebook category: math, Chinese and English map one to
 * one, and any other value falls back to Math.
 */
package com.drarevik.shm.parent.plan.special.vms

import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

fun CategoryType.toNotebookCategory(): ShareUiErrNotebookCategory {
    return when (this) {
        CategoryType.MATH -> ShareUiErrNotebookCategory.Math
        CategoryType.CHINESE -> ShareUiErrNotebookCategory.Chinese
        CategoryType.ENGLISH -> ShareUiErrNotebookCategory.English
        else -> ShareUiErrNotebookCategory.Math
    }
}
