/*
 * Groups simple pinyin rows under one section title; mistakeCount is zero unless given.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateChinesePinyinSectionDisplayItem(
    val sectionTitle: String,
    val mistakeCount: Int = 0,
    val rows: List<HighRateChineseSimpleDisplayItem>,
) : ShareUiHighRateErrAndWeakDisplayItem
