/*
 * Draws the home feed's label rows and cards. The three plan cards share PlanCard and differ only
 * in the practice type a tap starts and in the dispose factory they pass. PlanCard registers a
 * lifecycle observer that copies progress into the card's progress text on resume, then hands the
 * owner and observer to that factory, whose result becomes the DisposableEffect's cleanup. The
 * mistake review card is built separately and has no click handler.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.muhome.ui.home.model.HomeMistakeCardBean
import com.tortetra.muhome.ui.home.model.HomePlanItemBean
import com.tortetra.muhome.ui.home.vm.HomeViewModel

/** A label row between the feed groups. */
@Composable
fun HomeLabelItem(content: String, modifier: Modifier = Modifier) {
    Text(text = content, modifier = modifier, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
}

/** A review plan card; a tap starts the plan's practice. */
@Composable
fun HomePlanItemView(data: HomePlanItemBean, model: HomeViewModel, modifier: Modifier = Modifier) {
    // The practice type is fixed and non-null here, so this card is always clickable.
    PlanCard(data, model, modifier, PracticeType.REVIEW_PLAN) { owner, observer -> HomePlanItemDisposeEffect(owner, observer) }
}

/** A weak-point plan card; a tap starts the plan's practice. */
@Composable
fun HomeErrWeakPlanItemView(data: HomePlanItemBean, model: HomeViewModel, modifier: Modifier = Modifier) {
    PlanCard(data, model, modifier, PracticeType.ERR_WEAK_PLAN) { owner, observer -> HomeErrWeakPlanItemDisposeEffect(owner, observer) }
}

/** A KET/PET vocabulary plan card; the plan subtype picks learning or review practice. */
@Composable
fun HomeExamVocabPlanItemView(data: HomePlanItemBean, model: HomeViewModel, modifier: Modifier = Modifier) {
    // If the subtype yields a null practice type, the card is still shown but its click is
    // disabled.
    PlanCard(data, model, modifier, data.getExamVocabularyPracticeType()) { owner, observer -> HomeExamVocabPlanItemDisposeEffect(owner, observer) }
}

/** The mistake review card: the mistakes counted per subject and the summary. */
@Composable
fun HomeErrReviewViewNew(data: HomePlanItemBean, errDatd: HomeMistakeCardBean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = data.planName.orEmpty(), fontSize = 17.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // listOfNotNull skips subjects missing from the bean, so a card with only math data
            // shows one count; a subject whose mistakeCount is null shows 0.
            listOfNotNull(errDatd.chinese, errDatd.math, errDatd.english).forEach {
                Text(text = (it.mistakeCount ?: 0).toString(), fontSize = 20.sp, color = Color(0xFFE5533D))
            }
        }
        Text(text = errDatd.summary.orEmpty(), fontSize = 13.sp, color = Color(0xFF8A8A8A))
    }
}

@Composable
private fun PlanCard(
    data: HomePlanItemBean,
    model: HomeViewModel,
    modifier: Modifier,
    practiceType: PracticeType?,
    disposeEffect: (androidx.lifecycle.LifecycleOwner, LifecycleEventObserver) -> androidx.compose.runtime.DisposableEffectResult,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // This scope is cancelled when the card leaves composition; it is the scope handed to
    // startPractice on a tap.
    val coroutineScope = rememberCoroutineScope()
    // Back on this page, the progress text shows the latest value the feed holds.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) data.progressText().value = data.progress.orEmpty()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Whatever the factory returns runs on dispose; the observer added above stays registered
        // unless that result removes it.
        disposeEffect(lifecycleOwner, observer)
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(enabled = practiceType != null) {
                // A missing subject or subtype is sent as 0, and the child id is read from the
                // view model at tap time.
                Interfaces.practiceProvider.startPractice(
                    PracticeParams(
                        categoryId = data.subject ?: 0,
                        childId = model.kidId,
                        practiceType = practiceType!!,
                        title = data.planName.orEmpty(),
                        planId = data.planId,
                        planSubType = data.planSubType ?: 0,
                        sessionId = data.sessionId,
                    ), coroutineScope
                )
            }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = data.planName.orEmpty(), fontSize = 17.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
        // The progress line and the check mark each appear only while their flag is true; the
        // check is the Unicode check mark U+2713.
        if (data.hasProgress().value) {
            Text(text = data.progressText().value, fontSize = 13.sp, color = Color(0xFF8A8A8A))
        }
        if (data.isDoneToday().value) {
            Text(text = "\u2713", fontSize = 15.sp, color = Color(0xFF3BB273))
        }
    }
}
