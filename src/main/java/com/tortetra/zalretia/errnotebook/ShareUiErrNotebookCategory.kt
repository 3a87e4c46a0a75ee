/*
 * Names three subjects, each carrying its own integer code, numbered from one.
 */
package com.tortetra.zalretia.errnotebook

enum class ShareUiErrNotebookCategory(val value: Int) {
    Chinese(1),
    Math(2),
    English(3)
}
