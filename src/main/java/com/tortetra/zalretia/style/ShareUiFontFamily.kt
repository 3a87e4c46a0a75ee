package com.tortetra.zalretia.style

import androidx.compose.ui.text.font.FontFamily

/**
 * `shm-share-ui` 字体家族描述。
 *
 * 作用：统一承载“Compose 直接传入”和“跨平台共享字体名传入”两种模式。
 * 实现思路：公共层只声明字体描述，不直接操作字体文件；具体字体加载下沉到独立平台适配层。
 *
 * @category Compose 入口相关数据结构
 */
sealed class ShareUiFontFamily {
    /**
     * Compose 宿主直接传入的字体。
     *
     * 作用：兼容已经把字体对象准备好的场景。
     * 实现思路：不额外加载，原样透传给 Compose 侧。
     * 注意事项：iOS 原生接入场景不适用这个形态。
     *
     * @property fontFamily Compose 字体对象
     */
    data class Compose(
        val fontFamily: FontFamily,
    ) : ShareUiFontFamily()

    /**
     * 按资源名传入的字体。
     *
     * 作用：让宿主不必接触 Compose 字体对象，只需传资源名。
     * 实现思路：公共层记录字体名，由平台层完成字体解析。
     *
     * @property name 平台字体资源名
     */
    data class Named(
        val name: String,
    ) : ShareUiFontFamily()

    /**
     * 按字重拆分资源名传入的字体。
     *
     * 作用：允许显式给 Regular / Medium / SemiBold / Bold 指定不同资源名。
     *
     * @property regularName Regular 字重对应的平台字体资源名
     * @property mediumName Medium 字重对应的平台字体资源名，可为空
     * @property semiBoldName SemiBold 字重对应的平台字体资源名，可为空
     * @property boldName Bold 字重对应的平台字体资源名，可为空
     */
    data class NamedWeights(
        val regularName: String,
        val mediumName: String? = null,
        val semiBoldName: String? = null,
        val boldName: String? = null,
    ) : ShareUiFontFamily()
}
