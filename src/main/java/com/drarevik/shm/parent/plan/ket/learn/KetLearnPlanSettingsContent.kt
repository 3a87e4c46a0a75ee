/*
 * Renders the KET learning-plan settings form as a top-aligned column of four cards: practice
 * days, daily question count, question types and flashcard mode. The composable keeps no state of
 * its own. Each card reads its options and current selection from the view model and reports user
 * changes back through a view-model method. The question-count callback passes an index and a
 * second value, but only the index is stored, via setQuestionCountIndex.
 */
package com.drarevik.shm.parent.plan.ket.learn

import Res.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanSettingsViewModel
import com.drarevik.shm.parent.plan.view.DailyQuestionCountView
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceCard
import com.drarevik.shm.parent.plan.view.PlanSingleChoiceCard
import com.drarevik.shm.parent.plan.view.PracticeDaySelectView
import com.tortetra.common.util.getString2

/**
 * KET 学习计划编辑页内容：练习日期、每日题目数量、题型选择、抽认卡模式。
 */
@Composable
fun KetLearnPlanSettingsContent(
    viewModel: KetLearnPlanSettingsViewModel,
    modifier: Modifier = Modifier
) {
    // Each card sets its own 15 dp top padding, so the column only stacks them from the top-start
    // corner. Changing the spacing means editing every card's modifier.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 练习日期
        PracticeDaySelectView(
            days = viewModel.practiceDays,
            selectedDayIds = viewModel.selectedDayIds,
            onDaySelected = viewModel::toggleDay,
            modifier = Modifier.padding(top = 15.dp),
            title = getString2(R.string.I6)
        )

        // 每日题目数量
        DailyQuestionCountView(
            questionCountPoints = viewModel.questionCountPoints,
            selectedIndex = viewModel.questionCountIndex.intValue,
            onQuestionCountSelected = { index, _ -> viewModel.setQuestionCountIndex(index) },
            modifier = Modifier.padding(top = 15.dp),
            title = getString2(R.string.F5),
            hint = getString2(R.string.d2)
        )

        // 题型选择
        PlanMultiChoiceCard(
            title = getString2(R.string.W5),
            options = viewModel.questionTypeItems,
            selectedValues = viewModel.selectedQuestionTypes,
            onOptionToggle = viewModel::toggleQuestionType,
            modifier = Modifier.padding(top = 15.dp)
        )

        // 抽认卡练习模式
        PlanSingleChoiceCard(
            title = getString2(R.string.J5),
            options = viewModel.flashcardModeItems,
            selectedValue = viewModel.flashcardMode.intValue,
            onOptionSelected = viewModel::setFlashcardMode,
            modifier = Modifier.padding(top = 15.dp)
        )

        // Leaves 20 dp of empty space below the flashcard card so the last card does not touch the
        // column's bottom edge.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
