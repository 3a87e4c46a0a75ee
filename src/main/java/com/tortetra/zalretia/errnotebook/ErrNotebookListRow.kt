/*
 * Defines the closed set of list row kinds as three stateless singletons and four data rows
 * carrying a group, a title or a math item. Being sealed, it lets a when over rows be exhaustive.
 */
package com.tortetra.zalretia.errnotebook

internal sealed interface ErrNotebookListRow {
    data object TodayBar : ErrNotebookListRow
    data object TodayHeader : ErrNotebookListRow
    data object Calendar : ErrNotebookListRow
    data class Group(
        val group: ShareUiErrNotebookDisplayGroup,
    ) : ErrNotebookListRow

    data class MathGroupHeader(
        val group: ShareUiErrNotebookDisplayGroup,
    ) : ErrNotebookListRow

    data class MathSectionHeader(
        val title: String,
    ) : ErrNotebookListRow

    data class MathItem(
        val item: MathQuestionRowDisplayItem,
        val isLastInList: Boolean,
    ) : ErrNotebookListRow
}
