/*
 * Lists every kind of row the high-rate mistakes and weak-points list can show. The interface is
 * sealed, so a `when` over a row can cover all nine kinds without an else branch. The objects
 * carry no data, and each data class carries what its single row needs.
 */
package com.tortetra.zalretia.highrateerrandweak

internal sealed interface HighRateErrAndWeakListRow {
    data object LessonsScope : HighRateErrAndWeakListRow

    data object TodayBar : HighRateErrAndWeakListRow

    data class Group(
        val group: ShareUiHighRateErrAndWeakDisplayGroup,
    ) : HighRateErrAndWeakListRow

    data class MathTopKnowledge(
        val isLast: Boolean,
    ) : HighRateErrAndWeakListRow

    data object MathTypicalHeader : HighRateErrAndWeakListRow

    data class MathSubSectionHeader(
        val title: String,
        val count: Int,
    ) : HighRateErrAndWeakListRow

    /**
     * isLastInList is fixed when the row is built, so adding or removing items means rebuilding
     * the neighbouring rows as well.
     */
    data class MathItem(
        val item: HighRateMathQuestionRowDisplayItem,
        val isLastInList: Boolean,
    ) : HighRateErrAndWeakListRow

    data class MathWeakItem(
        val item: HighRateMathWeakDisplayItem,
        val isLastInList: Boolean,
    ) : HighRateErrAndWeakListRow

    data object VipTabBar : HighRateErrAndWeakListRow
}
