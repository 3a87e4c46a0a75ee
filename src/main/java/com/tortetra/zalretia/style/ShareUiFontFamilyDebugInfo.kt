package com.tortetra.zalretia.style

/**
 * `shm-share-ui` 字体接入调试信息。
 *
 * 作用：把接入方传入的字体参数和当前解析结果转换成可排查的调试摘要。
 * 实现思路：公共层先做统一归纳，再由平台层补上当前是否真正命中字体资源等细节。
 * 注意事项：该对象仅用于调试和诊断，不会改变运行时的字体解析行为。
 *
 * @property requestedDescription 入参字体形态说明。
 * @property resolvedDescription 当前解析结果说明。
 * @property status 当前接入状态标签。
 * @property detailLines 更细的排查信息列表。
 * @category Compose 入口相关数据结构
 */
data class ShareUiFontFamilyDebugInfo(
    val requestedDescription: String,
    val resolvedDescription: String,
    val status: String,
    val detailLines: List<String>,
)
