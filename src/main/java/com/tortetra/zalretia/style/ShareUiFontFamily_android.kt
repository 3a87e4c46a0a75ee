/*
 * Builds Android-side diagnostic reports for font requests and maps font names onto Compose's
 * built-in generic families. Both inspect functions call the internal resolvers, then wrap the
 * resolved family, a resolved/unresolved status and explanatory lines in
 * ShareUiFontFamilyDebugInfo. Weighted families resolve only through regularName, so the other
 * weight names appear in the report but never change the result.
 */
package com.tortetra.zalretia.style

import androidx.compose.ui.text.font.FontFamily

/**
 * Android 端字体名称检查。
 */
fun inspectShareUiNamedFontFamily(name: String): ShareUiFontFamilyDebugInfo {
    val normalizedName = name.trim()
    // The raw name is passed because the resolver trims and lowercases it itself; for example "
    // Mono " resolves to FontFamily.Monospace.
    val resolvedFamily = resolveShareUiFontFamilyByName(name)

    return ShareUiFontFamilyDebugInfo(
        requestedDescription = normalizedName.ifEmpty { "<empty>" },
        resolvedDescription = resolvedFamily?.toString() ?: "null",
        status = if (resolvedFamily != null) "resolved" else "unresolved",
        detailLines = buildList {
            if (normalizedName.isEmpty()) {
                add("传入字符串为空，无法解析字体。")
            } else {
                add("Android 当前只支持映射通用字体名：default / sans-serif / serif / monospace / cursive。")
                add(if (resolvedFamily != null) "该名称已命中内置映射。" else "该名称未命中 Android 侧内置映射。")
            }
        }
    )
}

/**
 * Android 端多字重检查。
 */
fun inspectShareUiWeightedFontFamily(fontFamily: ShareUiFontFamily.NamedWeights): ShareUiFontFamilyDebugInfo {
    // Null weight names become inheritance placeholders here only for display; the resolver below
    // does not use them.
    val weightSummary = listOf(
        "regular=${fontFamily.regularName}",
        "medium=${fontFamily.mediumName ?: "<inherit regular>"}",
        "semiBold=${fontFamily.semiBoldName ?: "<inherit medium/bold/regular>"}",
        "bold=${fontFamily.boldName ?: "<inherit semiBold/medium/regular>"}",
    )

    val resolvedFamily = resolveShareUiWeightedFontFamily(fontFamily)
    return ShareUiFontFamilyDebugInfo(
        requestedDescription = weightSummary.joinToString(", "),
        resolvedDescription = resolvedFamily?.toString() ?: "null",
        status = if (resolvedFamily != null) "resolved" else "unresolved",
        detailLines = buildList {
            add("Android 当前桥接层回退使用 regularName。")
            add("多字重文件映射主要用于 iOS 原生接入场景。")
            addAll(weightSummary)
        }
    )
}

/**
 * 按名称解析 Android 字体。暂时只使用官方提供的字体
 */
internal fun resolveShareUiFontFamilyByName(name: String): FontFamily? {
    // Matching ignores case and surrounding whitespace, so " Serif " maps to FontFamily.Serif, and
    // blank input returns null before the lookup.
    val normalizedName = name.trim().lowercase()
    if (normalizedName.isEmpty()) {
        return null
    }

    // Any other name, including a custom font name, yields null rather than a fallback family.
    return when (normalizedName) {
        "default" -> FontFamily.Default
        "sans-serif", "sans", "sansserif" -> FontFamily.SansSerif
        "serif" -> FontFamily.Serif
        "monospace", "mono" -> FontFamily.Monospace
        "cursive" -> FontFamily.Cursive
        else -> null
    }
}

/**
 * 多字重字体当前在 Android 端回退为 regularName 对应的字体。
 */
internal fun resolveShareUiWeightedFontFamily(fontFamily: ShareUiFontFamily.NamedWeights): FontFamily? {
    return resolveShareUiFontFamilyByName(fontFamily.regularName)
}
