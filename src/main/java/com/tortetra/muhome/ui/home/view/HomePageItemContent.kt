/*
 * Draws one row of the home page's lazy list according to the row's type, choosing a card
 * composable along with its padding and fixed size. Plan rows are dispatched a second time on
 * their plan type, and daily plans are first mapped to a subject category. The item list and the
 * view model are held for the life of this object and are passed into every card it draws.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortetra.base.getSpacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.PlanType
import com.tortetra.muhome.ui.home.model.HomeListItem
import com.tortetra.muhome.ui.home.model.HomeListItemType
import com.tortetra.muhome.ui.home.model.HomeMistakeCardBean
import com.tortetra.muhome.ui.home.vm.HomeViewModel

class HomePageItemContent(
    private val items: List<HomeListItem>,
    private val model: HomeViewModel
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // Indexing throws for an index outside items, so the caller must take each index from this
        // same list.
        val item = items[index]
        when (item.type) {
            HomeListItemType.Header -> HomeUserCard(modifier = Modifier, viewModel = model)
            HomeListItemType.Label -> HomeLabelItem(
                content = item.content.orEmpty(),
                modifier = Modifier.padding(start = 16.dp, top = 15.dp)
            )

            HomeListItemType.PlanItem -> {
                // A plan row without plan data draws nothing, because return leaves the composable
                // early instead of drawing an empty card.
                val planItem = item.planItemData ?: return
                // Plan types not listed below match no branch, so such a row draws nothing.
                when (planItem.planType) {
                    PlanType.DAILY.type -> {
                        // The subject value is mapped to a category, and any value matching none
                        // of the three listed falls back to MATH, so a daily card is still drawn.
                        val categoryType = when (planItem.subject) {
                            CategoryType.MATH.value -> CategoryType.MATH
                            CategoryType.ENGLISH.value -> CategoryType.ENGLISH
                            CategoryType.CHINESE.value -> CategoryType.CHINESE
                            else -> CategoryType.MATH
                        }
                        CategoryItemView(
                            modifier = Modifier
                                .padding(start = 16.dp, top = 15.dp)
                                .width(343.dp)
                                .height(119.dp),
                            category = categoryType,
                            viewModel = model,
                            itemData = planItem
                        )
                    }

                    PlanType.REVIEW.type -> HomePlanItemView(
                        data = planItem,
                        model = model,
                        modifier = Modifier
                            .padding(start = 16.dp, top = 15.dp)
                            .width(343.dp)
                            .height(119.dp)
                    )

                    PlanType.WEAK.type -> HomeErrWeakPlanItemView(
                        data = planItem,
                        model = model,
                        modifier = Modifier
                            .padding(start = 16.dp, top = 15.dp)
                            .width(343.dp)
                            .height(119.dp)
                    )

                    // PET and KET plans share the same exam vocabulary card and the same size.
                    PlanType.PET.type,
                    PlanType.KET.type -> HomeExamVocabPlanItemView(
                        data = planItem,
                        model = model,
                        modifier = Modifier
                            .padding(start = 16.dp, top = 15.dp)
                            .width(343.dp)
                            .height(119.dp)
                    )

                    // The mistake review card fills the width with spacing on both sides and is
                    // 168 dp tall, unlike the fixed 343 by 119 dp plan cards; a missing mistake
                    // card is replaced by a default bean.
                    PlanType.MISTAKE_REVIEW.type -> HomeErrReviewViewNew(
                        data = planItem,
                        errDatd = item.mistakeCard ?: HomeMistakeCardBean(),
                        modifier = Modifier
                            .padding(start = getSpacingSize(), top = 15.dp, end = getSpacingSize())
                            .fillMaxWidth()
                            .height(168.dp)
                    )
                }
            }


            // Spacer rows only add a 15 dp vertical gap between cards.
            HomeListItemType.Spacer -> Spacer(modifier = Modifier.height(15.dp))
            HomeListItemType.Contract -> HomeContractCard(
                modifier = Modifier.padding(start = 16.dp, top = 15.dp, bottom = 15.dp),
                viewModel = model
            )
        }
    }
}
