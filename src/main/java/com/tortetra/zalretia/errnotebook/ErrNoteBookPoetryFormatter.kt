/*
 * Turns a poem's displayText JSON string into dialog content or a one-line summary, all decoding
 * through the shared json instance. Title falls back from poetryName to poetryNameFull, and
 * non-blank dynasty and author join with "·". Decoding errors become null or the fallback title
 * rather than propagating.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.json.Json

/**
 * 古诗错题 displayText（字符串形式 JSON）解析。
 */
object ErrNoteBookPoetryFormatter {

    private val json = Json {
        // Any key not declared in ErrNoteBookPoetryDisplayText makes decoding throw, which the
        // callers catch and turn into null or the fallback title.
        ignoreUnknownKeys = false
        isLenient = true
    }

    internal fun formatContent(content: String): List<String> {
        if (content.isBlank()) return emptyList()
        // 先按 / ，。等标点插入换行，保留标点，再按换行切分
        val withBreaks = content.replace(Regex("/([，。！？；：、,.!?;:])/"), "$1\n")
            .replace("/", "")
        return withBreaks.split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun parse(displayText: String): ErrNoteBookPoetryDialogUi? {
        if (displayText.isBlank()) return null
        return try {
            val display = json.decodeFromString(
                ErrNoteBookPoetryDisplayText.serializer(),
                displayText
            )
            val title = display.poetryName?.takeIf { it.isNotBlank() }
                ?: display.poetryNameFull?.takeIf { it.isNotBlank() }
                ?: return null
            val meta = listOfNotNull(
                display.dynasty?.takeIf { it.isNotBlank() },
                display.author?.takeIf { it.isNotBlank() }
            ).joinToString("·")
            val contentLines = formatContent(display.content.orEmpty())
            // A poem with a title but no non-blank lines is not shown.
            if (contentLines.isEmpty()) null
            else ErrNoteBookPoetryDialogUi(title = title, authorLine = meta, lines = contentLines)
        } catch (_: Throwable) {
            null
        }
    }

    fun summary(displayText: String, fallbackTitle: String): String {
        val display = try {
            json.decodeFromString(ErrNoteBookPoetryDisplayText.serializer(), displayText)
        } catch (_: Throwable) {
            return fallbackTitle
        }
        val title = display.poetryName?.takeIf { it.isNotBlank() }
            ?: display.poetryNameFull?.takeIf { it.isNotBlank() }
            ?: fallbackTitle
        val meta = listOfNotNull(
            display.dynasty?.takeIf { it.isNotBlank() },
            display.author?.takeIf { it.isNotBlank() }
        ).joinToString("·")
        // Four spaces separate title and meta, e.g. "静夜思    唐·李白".
        return if (meta.isNotBlank()) "$title    $meta" else title
    }

    /** 从错题解析（优先 subtitle，否则从 rawJson 中的 displayText 解析） */
    fun parse(item: ChineseSimpleDisplayItem): ErrNoteBookPoetryDialogUi? {
        // A readable subtitle wins, so rawJson is decoded only when subtitle fails to parse.
        parse(item.subtitle)?.let { return it }
        if (item.rawJson.isBlank()) return null
        return try {
            val mistake = json.decodeFromString(ErrNoteBookMistakeItem.serializer(), item.rawJson)
            parse(mistake.displayText.orEmpty())
        } catch (_: Throwable) {
            null
        }
    }
}
