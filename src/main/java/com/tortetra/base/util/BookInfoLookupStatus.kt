package com.tortetra.base.util

/** Outcome of a textbook lookup in [BookManager.getBookInfoResult]. */
enum class BookInfoLookupStatus {
    Success,
    TextbookNotFound,
    RequestFailed
}
