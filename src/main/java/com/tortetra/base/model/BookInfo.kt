/*
 * Pairs one book's details with its nullable list of chapters.
 */
package com.tortetra.base.model

data class BookInfo(
    val book: BookInfoBean,
    val chapters: List<ChapterInfoBean>?
) : BaseBean()
