/*
 * Holds one question's content, such as ids, text, options, cloze options, poetry blocks and
 * character data, together with the mutable answering data written while it is used (user answers,
 * time used, statistics, answer state). Nested questions sit in subList as further instances of
 * the same type. The Compose answer state is encoded through a custom serializer and may end up
 * null, so callers read it through answerState(), which restores UNANSWERED first.
 */
package com.tortetra.common.projectbase.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.tortetra.common.util.NullableAnswerStateSerializer

import kotlinx.serialization.Serializable

/**
 * pid, qid, speechUrl and answer have no defaults, so every constructor call must pass them, and
 * under the default Json configuration decoding fails when any of them is absent from the input.
 */
@Serializable
data class QuestionBean(
    val knowledgeId: Int? = 0,
    val pid: String,
    val qid: String,
    val ptype: Int? = 0,
    val target: String? = "",
    val title: String? = "",
    val content: String? = "",
    var speechUrl: String?,
    var speechKey: String? = "",
    val displayText: String? = "",
    val image: String? = "",
    var answers: List<String>? = emptyList(),
    val options: List<QuestionOption>? = emptyList(),
    val clozeOptions: List<List<QuestionOption>>? = emptyList(),
    val questionIndex: Int? = 0,
    val expectedDuration: Long? = 0L,
    val unfamiliar: Boolean? = false,
    val explanation: String? = "",
    val associations: List<AssociatedWord>? = emptyList(),
    val questionTarget: String? = "",
    val ipa: String? = "",
    val grammarPointId: String? = "",
    val grammarPointName: String? = "",
    val lessonRef: LessonRef? = null,
    val sentence: String? = "",
    val sentenceCn: String? = "",
    var isEnglishGrammarWeakPoint: Boolean? = false,
    val poetry: PoetryInfo? = null,
    val blocks: List<PoetrySentence>? = emptyList(),
    val character: ChineseWordData? = null,
    val strokeIndex: Int? = -1,
    val subType: String? = "",
    val tag: String? = "",
    var question: String = "",
    var questionDesc: String? = "",
    val answer: String?,
    val pinyin: String? = "",
    val translation: String? = "",
    val choicesText: List<String>? = emptyList(),
    var questionShowType: Int = QuestionShowType.ENG_LISTEN_WRITE.value,
    var userAnswer: String? = "",
    var userAnswers: List<String>? = emptyList(),
    var customPinYin: String? = "",
    var isQuestionDownloaded: Boolean? = false,
    var userAnswerWords: ArrayList<PRTextResultLineWordUnit>? = arrayListOf(),
    var timeUsed: Long = 0L,
    var statistics: StatisticsBean? = null,
    @Serializable(with = NullableAnswerStateSerializer::class)
    var answerState: MutableState<AnswerState>? = mutableStateOf(AnswerState.UNANSWERED),
    var subList: List<QuestionBean>? = emptyList(),
    val kpCode: String? = null
) {
    // Creates the state on first access when it was cleared or deserialized as null.
    fun answerState(): MutableState<AnswerState> {
        if (answerState == null) {
            // Storing the new state back into the property means later reads of the property and
            // of this method return the same object.
            answerState = mutableStateOf(AnswerState.UNANSWERED)
        }
        // The !! is needed because Kotlin cannot smart-cast a mutable class property to non-null
        // after the check.
        return answerState!!
    }
}
