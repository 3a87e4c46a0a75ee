/*
 * Builds a fixed list of fifteen mock English practice questions covering three question types:
 * cloze with options (311), typed cloze (312) and study cloze (313). buildQuestions runs five
 * rounds, numbered 1 to 5, and each round adds one question of each type through a matching
 * creator. Each creator turns plain strings into a QuestionBean whose qid and pid carry the type
 * code and the round number. Every sentence marks its gap with BLANK_PLACEHOLDER, and the single
 * correct word is stored both in answer and as the only element of answers.
 */
package com.drarevik.pratices.ui.practice.english

import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionOption
import com.tortetra.common.projectbase.model.QuestionType

/**
 * Keeps no state of its own, so every build produces the same questions.
 */
object EnglishPracticeMockData {
    const val BLANK_PLACEHOLDER = "|____|"

    /**
     * Has no backing field, so each read calls buildQuestions again and returns a new list object.
     */
    val questions: List<QuestionBean>
        get() = buildQuestions()

    /**
     * The order is fixed: index i holds type i % 3 (options, typed, study) and number i / 3 + 1,
     * so index 7 is the typed cloze question with number 3.
     */
    fun buildQuestions(): List<QuestionBean> = buildList {
        // Numbers repeat across the three types, but each qid stays distinct because it also holds
        // the type code, as in mock-311-1, mock-312-1 and mock-313-1.
        add(
            createOptionsQuestion(
                number = 1,
                title = "Choose the word that completes the sentence.",
                content = "I drink $BLANK_PLACEHOLDER every morning.",
                answer = "water",
                options = listOf("water", "window", "winter", "wonder"),
            )
        )
        // The typed cloze creator receives no option list, so only the sentence and its answer
        // define this question.
        add(
            createClozeQuestion(
                number = 1,
                title = "Type the missing word.",
                content = "The sun is $BLANK_PLACEHOLDER today.",
                answer = "bright",
            )
        )
        // In every options and study question here, the answer is the first entry of the option
        // list.
        add(
            createStudyQuestion(
                number = 1,
                title = "Complete the sentence with the target word.",
                content = "We $BLANK_PLACEHOLDER books after dinner.",
                answer = "read",
                targetWord = "read",
                options = listOf("read", "ride", "road", "ready"),
            )
        )

        // Round 2 repeats the same three-type pattern with new sentences; only the number in the
        // ids changes.
        add(
            createOptionsQuestion(
                number = 2,
                title = "Choose the word that completes the sentence.",
                content = "Please $BLANK_PLACEHOLDER the door quietly.",
                answer = "close",
                options = listOf("close", "cloud", "class", "clean"),
            )
        )
        add(
            createClozeQuestion(
                number = 2,
                title = "Type the missing word.",
                content = "My sister likes to $BLANK_PLACEHOLDER pictures.",
                answer = "draw",
            )
        )
        add(
            createStudyQuestion(
                number = 2,
                title = "Complete the sentence with the target word.",
                content = "The little bird can $BLANK_PLACEHOLDER very high.",
                answer = "fly",
                targetWord = "fly",
                options = listOf("fly", "flame", "floor", "flower"),
            )
        )

        add(
            createOptionsQuestion(
                number = 3,
                title = "Choose the word that completes the sentence.",
                content = "They $BLANK_PLACEHOLDER football in the park.",
                answer = "play",
                options = listOf("play", "place", "plane", "plate"),
            )
        )
        add(
            createClozeQuestion(
                number = 3,
                title = "Type the missing word.",
                content = "We need to $BLANK_PLACEHOLDER our homework.",
                answer = "finish",
            )
        )
        add(
            createStudyQuestion(
                number = 3,
                title = "Complete the sentence with the target word.",
                content = "Please $BLANK_PLACEHOLDER your name here.",
                answer = "write",
                targetWord = "write",
                options = listOf("write", "white", "wait", "wide"),
            )
        )

        // Each distractor shares its first letter with the answer, for example laugh against
        // light, lunch and learn.
        add(
            createOptionsQuestion(
                number = 4,
                title = "Choose the word that completes the sentence.",
                content = "The children $BLANK_PLACEHOLDER in the garden.",
                answer = "laugh",
                options = listOf("laugh", "light", "lunch", "learn"),
            )
        )
        add(
            createClozeQuestion(
                number = 4,
                title = "Type the missing word.",
                content = "Can you $BLANK_PLACEHOLDER me your pencil?",
                answer = "lend",
            )
        )
        add(
            createStudyQuestion(
                number = 4,
                title = "Complete the sentence with the target word.",
                content = "I $BLANK_PLACEHOLDER my hands before lunch.",
                answer = "wash",
                targetWord = "wash",
                options = listOf("wash", "wish", "watch", "walk"),
            )
        )

        // Round 5 is the last, which brings the list to fifteen questions, five of each type.
        add(
            createOptionsQuestion(
                number = 5,
                title = "Choose the word that completes the sentence.",
                content = "Our teacher tells a funny $BLANK_PLACEHOLDER.",
                answer = "story",
                options = listOf("story", "store", "storm", "stone"),
            )
        )
        add(
            createClozeQuestion(
                number = 5,
                title = "Type the missing word.",
                content = "The train will $BLANK_PLACEHOLDER at six o'clock.",
                answer = "arrive",
            )
        )
        add(
            createStudyQuestion(
                number = 5,
                title = "Complete the sentence with the target word.",
                content = "Good friends $BLANK_PLACEHOLDER each other.",
                answer = "help",
                targetWord = "help",
                options = listOf("help", "heap", "hello", "hope"),
            )
        )
    }

    /**
     * Maps every option string to a text-type QuestionOption and keeps the input order, so the
     * answer stays at the same index it had in the list passed in.
     */
    fun createOptionsQuestion(
        number: Int,
        title: String,
        content: String,
        answer: String,
        options: List<String>,
    ): QuestionBean {
        // With number 3 this gives qid "mock-311-3" and pid "mock-qid-311-3". The option text
        // fills text, content and displayText unchanged.
        return QuestionBean(
            qid = "mock-311-$number",
            pid = "mock-qid-311-$number",
            ptype = QuestionType.ENG_CLOZE_WITH_OPTIONS_311.value,
            title = title,
            content = content,
            speechUrl = "",
            answers = listOf(answer),
            answer = answer,
            options = options.map { option ->
                QuestionOption(type = "text", text = option, content = option, displayText = option)
            },
        )
    }

    /**
     * Follows the same id pattern with code 312, so number 2 gives qid "mock-312-2" and pid
     * "mock-qid-312-2". No options or clozeOptions are passed.
     */
    fun createClozeQuestion(
        number: Int,
        title: String,
        content: String,
        answer: String,
    ): QuestionBean {
        return QuestionBean(
            qid = "mock-312-$number",
            pid = "mock-qid-312-$number",
            ptype = QuestionType.ENG_CLOZE_312.value,
            title = title,
            content = content,
            speechUrl = "",
            answers = listOf(answer),
            answer = answer,
        )
    }

    /**
     * clozeOptions is given exactly one inner list holding every option. questionTarget takes
     * targetWord separately from answer, although every call in this file passes the same word for
     * both.
     */
    fun createStudyQuestion(
        number: Int,
        title: String,
        content: String,
        answer: String,
        targetWord: String,
        options: List<String>,
    ): QuestionBean {
        // With number 5 this gives qid "mock-313-5" and pid "mock-qid-313-5". speechUrl is left
        // empty here, as in the other two creators.
        return QuestionBean(
            qid = "mock-313-$number",
            pid = "mock-qid-313-$number",
            ptype = QuestionType.ENG_CLOZE_STUDY_313.value,
            title = title,
            content = content,
            speechUrl = "",
            answers = listOf(answer),
            answer = answer,
            clozeOptions = listOf(options.map { option ->
                QuestionOption(type = "text", text = option, content = option, displayText = option)
            }),
            questionTarget = targetWord,
        )
    }
}
