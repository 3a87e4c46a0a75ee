/*
 * Renders one row of the review-plan detail lazy list, picking the composable from the item's
 * type. The category type chooses the Chinese or English variant of the header image, remark
 * string and wrong-words card. The view model supplies the plan detail, status, name and note read
 * here, and is passed down to the rate, wrong-words and scope-header cards. The shared Boolean
 * state decides whether the status row shows the status bar or a blank spacer.
 */
package com.drarevik.shm.parent.plan.special

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.drarevik.shm.parent.R
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.view.PlanOverviewCard
import com.drarevik.shm.parent.plan.view.PlanOverviewCardData
import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.runIfVip
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple

class ReviewPlanDetailItemContent(
	private val list: List<PlanDetailItemData>,
	private val type: CategoryType,
	private val state: State<Boolean>,
	private val model: ReviewPlanDetailViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		// Throws if the index is past the end of this list, so it must be the same list the lazy
		// list counts.
		val item = list[index]
		when (item.type) {
			PlanDetailItemType.Header -> {
				Image(
					painter = painterResource(if (type == CategoryType.CHINESE) R.mipmap.shmParentMipmapUpperT else R.mipmap.shmParentMipmapUpperU),
					contentDescription = null,
					modifier = Modifier
						.fillMaxWidth()
						.height(225.dp)
						.clickableNoRipple { },
					contentScale = ContentScale.Crop
				)
			}

			PlanDetailItemType.Footer -> {
				Spacer(modifier = Modifier.height(15.dp))
			}

			PlanDetailItemType.Status -> {
				// True replaces the status bar with a fixed 40 dp gap.
				if (state.value) {
					Spacer(modifier = Modifier.height(40.dp))
				} else {
					ReviewPlanStatusBar(model)
				}
			}

			PlanDetailItemType.SummaryCard -> {
				val planDetail = model.planDetail.value
				// With no plan detail loaded, text fields fall back to empty strings and counts
				// fall back to 0.
				val title = planDetail?.planName ?: ""
				val period = getString2(
					Res.R.string.planStartDate,
					model.planDetail.value?.startDate ?: ""
				)
				val operator = getString2(
					Res.R.string.planOperator,
					model.planName.value
				)
				// The total is completed plus remaining: 3 completed and 5 remaining pass 3 and 8.
				val progress = getString2(
					Res.R.string.planProgress,
					planDetail?.completedSessions ?: 0,
					(planDetail?.completedSessions ?: 0) + (planDetail?.remainCount ?: 0)
				)
				val remark = if (type == CategoryType.CHINESE) {
					getString2(Res.R.string.planRemarkChinese, model.note.value)
				} else {
					getString2(Res.R.string.planRemarkEnglish, model.note.value)
				}

				// Any status other than the four listed yields no icon.
				val image = when (model.planStatus.intValue) {
					PlanStatus.Delete.value -> R.mipmap.shmParentMipmapLowerI0
					PlanStatus.Pause.value -> R.mipmap.shmParentMipmapLowerG0
					PlanStatus.Doing.value -> R.mipmap.shmParentMipmapLowerH0
					PlanStatus.Done.value -> R.mipmap.shmParentMipmapLowerF0
					else -> null
				}
				// Deleted and done plans get no action text; every other status gets the
				// description string.
				val desc = if (model.planStatus.intValue == PlanStatus.Delete.value || model.planStatus.intValue == PlanStatus.Done.value) {
					null
				} else {
					getString2(Res.R.string.planDesc)
				}


				PlanOverviewCard(
					data = PlanOverviewCardData(
						title = title,
						startDateText = period,
						endDateText = operator,
						practiceProgressText = progress,
						currentProgressText = remark,
						statusIconResId = image,
						actionText = desc
					),
					onActionClick = {
						runIfVip(model.kidId) {
							// The chapter-scope load is wrapped in runIfVip with the kid id.
							model.loadChapterScope()
						}
					}
				)
			}

			PlanDetailItemType.RateCard -> {
				ReviewPlanRateCard(
					categoryType = type,
					vm = model
				)
			}

			PlanDetailItemType.WrongQuestionsCard -> {
				if (type == CategoryType.CHINESE) {
					ReviewPlanErrWordsCardCn(
						vm = model
					)
				} else {
					ReviewPlanErrWordsCardEnglish(
						vm = model
					)
				}
			}

			PlanDetailItemType.ScopeHeader -> {
				ReviewPlanScopeHeader(
					categoryType = type,
					vm = model
				)
			}

			PlanDetailItemType.ScopeData -> {
				// Scope rows are the only branch that passes the item's own data on.
				ReviewPlanScopeDataItem(item.data)
			}

			PlanDetailItemType.ScopeFooter -> {
				ReviewPlanScopeFooter()
			}
		}
	}

}
