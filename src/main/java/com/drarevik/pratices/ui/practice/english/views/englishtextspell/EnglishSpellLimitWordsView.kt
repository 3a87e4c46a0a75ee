package com.drarevik.pratices.ui.practice.english.views.englishtextspell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.tortetra.common.projectbase.model.QuestionBean

/**
 * Keyboard spelling with a limited word set (type 309). The words to spell come with the question
 * (its content and answers), so it is spelled on the same keyboard page as the free spelling of
 * type 310.
 */
@Composable
fun EnglishSpellLimitWordsView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
    nextBtnText: MutableState<String>,
    isPlaying: MutableState<Boolean>,
    keyboardType: MutableIntState,
    onPlayAudio: (QuestionBean) -> Unit,
    onNext: () -> Unit
) = EnglishSpellFreeView(modifier, question, viewModel, nextBtnText, isPlaying, keyboardType, onPlayAudio, onNext)
