/*
 * Draws one row of the practice report's lazy list by looking up the item at the given index and
 * choosing a composable from its itemType. The item list and view model are fixed when the
 * renderer is built, and every call reads from the same list. Most label and result rows share the
 * same horizontal spacing with a 30 dp top gap. Rows that react to user input also get the view
 * model. Grammar rows work as a group: the header's click goes to the view model, and each grammar
 * item draws only while its isShow value is true.
 */
package com.drarevik.pratices.ui.report

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.ui.report.chineseviews.CnLabelView
import com.drarevik.pratices.ui.report.chineseviews.CnPinYinResultView
import com.drarevik.pratices.ui.report.chineseviews.CnReportBaseQuesView
import com.drarevik.pratices.ui.report.chineseviews.CnReportListenWriteView
import com.drarevik.pratices.ui.report.chineseviews.CnReportPoetryView
import com.drarevik.pratices.ui.report.englishviews.drawFooterSpacer
import com.drarevik.pratices.ui.report.englishviews.drawHeaderCard
import com.drarevik.pratices.ui.report.englishviews.drawItemCard
import com.drarevik.pratices.ui.report.englishviews.EnglishLabelView
import com.drarevik.pratices.ui.report.englishviews.EnglishSpellResultView
import com.drarevik.pratices.ui.report.englishviews.EnglishTranslateResultView
import com.tortetra.base.getSpacingSize
import com.tortetra.common.util.getString2

/**
 * Renders one row of the practice report list according to its item type.
 */
internal class PracticeReportItemRenderer(
    private val items: List<ReportListItem>,
    private val viewModel: PracticeReportViewModel
) {
    /**
     * As an extension on LazyItemScope, this can only be called inside a lazy list item block. The
     * index must lie within items, or the lookup below throws.
     */
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val item = items[index]

        when (item.itemType) {
            ReportItemType.SUMMARY -> {
                // The summary gets the category id read from the view model as well as the view
                // model itself.
                PracticeSummaryView(
                    categoryType = viewModel.categoryId,
                    viewModel = viewModel
                )
            }

            ReportItemType.TRANSLATE -> EnglishTranslateResultView(
                modifier = Modifier.padding(
                    start = getSpacingSize(),
                    top = 30.dp,
                    end = getSpacingSize()
                ),
                item
            )
            ReportItemType.SPELLING -> EnglishSpellResultView(
                modifier = Modifier.padding(
                    start = getSpacingSize(),
                    top = 30.dp,
                    end = getSpacingSize()
                ),
                item,
                viewModel
            )
            // Missing counts fall back to 0, so an item with no counts shows 0 of 0 rather than
            // failing.
            ReportItemType.GRAMMAR_LABEL -> EnglishLabelView(
                modifier = Modifier.padding(
                    start = getSpacingSize(),
                    top = 30.dp,
                    end = getSpacingSize()
                ),
                title = getString2(Res.R.string.grammar_label_title),
                count = item.errCount ?: 0,
                total = item.totalCount ?: 0,
            )
            // remember(viewModel) keeps one lambda instance across recompositions while the view
            // model stays the same, so the header's onClick does not change identity on every
            // pass. The lambda passes the Boolean and the grammar string straight to
            // setGrammarItemsExpanded.
            ReportItemType.GRAMMAR_HEADER -> drawHeaderCard(
                item,
                onClick = remember(viewModel) { { i: Boolean, grammar: String -> viewModel.setGrammarItemsExpanded(i, grammar) } }
            )
            ReportItemType.GRAMMAR_ITEM -> {
                // A null isShow counts as hidden, the same as false, so the item still takes a
                // list slot but emits no UI.
                if (item.isShow?.value == true) {
                    drawItemCard(item, viewModel)
                }
            }
            ReportItemType.GRAMMAR_FOOTER ->{
                drawFooterSpacer()
            }
            ReportItemType.SPACE -> Spacer(modifier = Modifier.size(20.dp))
            // A null title becomes an empty string, while questions is passed on as-is and may be
            // null.
            ReportItemType.CN_LABEL -> CnLabelView(
                modifier = Modifier.padding(
                    start = getSpacingSize(),
                    top = 30.dp,
                    end = getSpacingSize()
                ),
                title = item.titleStr ?: "",
                list = item.questions,
                remainingCount = item.errCount ?: 0,
                totalCount = item.totalCount ?: 0,
                fontSize = 16,
            )
            // Copies the questions into a new mutable list, with null becoming empty, so the view
            // never receives the item's own list.
            ReportItemType.CN_BASE -> CnReportBaseQuesView(
                modifier = Modifier.padding(
                    start = getSpacingSize(),
                    top = 20.dp,
                    end = getSpacingSize()
                ), (item.questions ?: emptyList()).toMutableList()
            )
            // Unlike the other Chinese rows, this one has only top padding and no horizontal
            // spacing.
            ReportItemType.CN_POETRY -> CnReportPoetryView(
                modifier = Modifier
                    .padding(top = 20.dp),
                item.questions ?: emptyList()
            )
            // Fills the full width with no padding and gets the view model along with the
            // questions.
            ReportItemType.CN_WRITE ->
                CnReportListenWriteView(
                    modifier = Modifier
                        .fillMaxWidth(),
                    item.questions ?: emptyList(),
                    viewModel
                )
            ReportItemType.CN_PINYIN -> CnPinYinResultView(
                modifier = Modifier
                    .padding(
                        start = getSpacingSize(),
                        top = 30.dp,
                        end = getSpacingSize()
                    ),
                item.questions ?: emptyList(),
            )
            // A MATH_ITEM row requires a non-null question; a null one throws NullPointerException
            // at the !! below.
            ReportItemType.MATH_ITEM -> {
                MathReportItem(
                    item.index,
                    question = item.question!!
                )
            }
        }
    }
}
