package com.drarevik.pratices.ui.tools.record.list

// Maps a subject name to its id; unknown names map to 0
internal fun subjectNameToId(name: String): Int {
    // Surrounding whitespace is ignored, so " 数学 " still maps to 2.
    return when (name.trim()) {
        "语文" -> 1
        "数学" -> 2
        "英语" -> 3
        else -> 0
    }
}
