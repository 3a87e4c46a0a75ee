package com.drarevik.pratices.ui.practice.math

/**
 * 进位行数据（包含进位格和对齐目标）
 */
data class CarryRowData(
    val cellItems: List<CarryCellData>,
    val alignTargets: List<InputCellData>
)
