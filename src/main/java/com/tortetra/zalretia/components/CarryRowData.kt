/*
 * Pairs one row of carry boxes with the input cells they align against.
 */
package com.tortetra.zalretia.components

data class CarryRowData(
    val cells: List<CarryCellData>, // 该行的进位输入框
    val alignToCells: List<InputCellData> // 参考输入框列表
)
