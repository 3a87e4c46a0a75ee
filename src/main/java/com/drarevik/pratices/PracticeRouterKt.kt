@file:JvmName("PracticeRouterKt")

package com.drarevik.pratices

import com.tortetra.base.model.CategoryType

 /**
  * A missing key, a null value, or an Int matching no entry all yield ENGLISH.
  */
 fun categoryOf(args: Map<String, Any?>, navigationArgumentName: String): CategoryType {
    // Accepts the enum itself or its Int value; anything else falls back to English.
    return when (val category = args[navigationArgumentName]) {
        is CategoryType -> category
        is Int -> CategoryType.entries.find { it.value == category } ?: CategoryType.ENGLISH
        else -> CategoryType.ENGLISH
    }
}
