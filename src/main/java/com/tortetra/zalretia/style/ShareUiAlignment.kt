package com.tortetra.zalretia.style

/**
 * 对齐方式。
 *
 * @category 样式相关数据结构
 */
enum class ShareUiAlignment {
    /** 顶部左侧对齐。 */
    TopStart,

    /** 顶部居中对齐。 */
    TopCenter,

    /** 顶部右侧对齐。 */
    TopEnd,

    /** 垂直居中、水平靠左对齐。 */
    CenterStart,

    /** 中心对齐。 */
    Center,

    /** 垂直居中、水平靠右对齐。 */
    CenterEnd,

    /** 底部左侧对齐。 */
    BottomStart,

    /** 底部居中对齐。 */
    BottomCenter,

    /** 底部右侧对齐。 */
    BottomEnd,
}
