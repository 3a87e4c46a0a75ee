/*
 * Maps the domain CategoryType onto the ShareUiErrNotebookCategory that the shared error notebook
 * UI takes.
 */
package com.drarevik.pratices.ui.tools.errbook

import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

fun CategoryType.toShareCategory(): ShareUiErrNotebookCategory {
    // 扩展函数：将领域层CategoryType转换为shareui模块可识别的ShareUiErrNotebookCategory
    return when (this) {
        // Only MATH, CHINESE and ENGLISH map directly; every other category falls back to Math.
        CategoryType.MATH -> ShareUiErrNotebookCategory.Math
        CategoryType.CHINESE -> ShareUiErrNotebookCategory.Chinese
        CategoryType.ENGLISH -> ShareUiErrNotebookCategory.English
        else -> ShareUiErrNotebookCategory.Math
    }
}
