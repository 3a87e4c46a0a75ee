package com.drarevik.shm.parent.plan.ket

/**
 * The question types of an exam vocabulary plan, sent by name in "questionTypes".
 */
enum class ExamVocabQuestionType {
    MEANING, LISTENING, SPELLING;

    companion object {
        /** The known types of the selection, each once, in the order they were picked. */
        fun toRequestValues(selection: List<String>): List<String> =
            selection.filter { name -> entries.any { it.name == name } }.distinct()

        /** A selection is valid when it is not empty and holds only known types. */
        fun isValidSelection(selection: List<String>): Boolean =
            selection.isNotEmpty() && selection.all { name -> entries.any { it.name == name } }

        fun hasValidSelection(selection: List<String>): Boolean = isValidSelection(selection)
    }
}
