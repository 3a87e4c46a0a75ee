@file:JvmName("ShareUiFontFamilyKt")

package com.tortetra.zalretia.style

import androidx.compose.ui.text.font.FontFamily

/**
 * 创建 Compose 侧字体描述。
 *
 * 实现思路：直接包装为 `ShareUiFontFamily.Compose`。
 * 注意事项：这是 Compose 侧已经拿到字体对象的快捷方式。
 *
 * @param fontFamily Compose 字体对象
 * @return 共享层字体描述
 */
fun ShareUiFontFamilyCompose(fontFamily: FontFamily): ShareUiFontFamily.Compose {
    return ShareUiFontFamily.Compose(fontFamily)
}

/**
 * 生成字体接入调试信息。
 *
 * 作用：把字体入参整理成统一的调试摘要，便于定位“字体没加载”的问题。
 * 实现思路：公共层先输出请求参数和通用解析语义，再委托平台层补充是否真正命中字体资源这些细节。
 *
 * @param fontFamily 入参字体描述；可为空。
 * @return 当前字体接入调试摘要。
 */
fun inspectShareUiFontFamily(fontFamily: ShareUiFontFamily?): ShareUiFontFamilyDebugInfo {
    // This when is exhaustive over the sealed class, so any new subtype must also be handled in
    // resolveShareUiFontFamily.
    return when (fontFamily) {
        // A missing font is reported as the default-font case, not as a failed lookup.
        null -> ShareUiFontFamilyDebugInfo(
            requestedDescription = "null",
            resolvedDescription = "null",
            status = "not provided",
            detailLines = listOf("未传入字体参数，组件将使用默认字体逻辑。"),
        )

        is ShareUiFontFamily.Compose -> ShareUiFontFamilyDebugInfo(
            requestedDescription = "Compose(FontFamily)",
            resolvedDescription = fontFamily.fontFamily.toString(),
            status = "compose object",
            detailLines = listOf("当前是 Compose 侧直接传入的 FontFamily 对象，不适用于 iOS 原生接入场景。"),
        )

        is ShareUiFontFamily.Named -> inspectShareUiNamedFontFamily(fontFamily.name)

        is ShareUiFontFamily.NamedWeights -> inspectShareUiWeightedFontFamily(fontFamily)
    }
}

/**
 * 根据共享字体描述构造可用的 Compose 字体。
 *
 * 作用：把共享字体模型转换为当前宿主可用的 Compose 字体对象。
 * 实现思路：Compose 字体直接透传；平台资源名交给各平台独立适配层解析。
 *
 * @param fontFamily 共享字体描述；可为空。
 * @return 可用的 Compose 字体对象；为空时表示未启用自定义字体。
 */
fun resolveShareUiFontFamily(fontFamily: ShareUiFontFamily?): FontFamily? {
    // Null means no custom font, and callers use the default. Compose fonts pass through
    // unchanged, while named forms go to the platform resolvers.
    return when (fontFamily) {
        null -> null
        is ShareUiFontFamily.Compose -> fontFamily.fontFamily
        is ShareUiFontFamily.Named -> resolveShareUiFontFamilyByName(fontFamily.name)
        is ShareUiFontFamily.NamedWeights -> resolveShareUiWeightedFontFamily(fontFamily)
    }
}
