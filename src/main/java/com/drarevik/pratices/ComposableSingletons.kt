/*
 * Holds the practice module's route entries as composable lambdas, each turning a loosely typed
 * argument map (or, for three routes, an Android Bundle) into the typed parameters of one screen
 * composable. Each map-based lambda reads its keys one by one and substitutes a default when a key
 * is missing or null. Screens that need a required object, such as sign info or practice
 * parameters, compose nothing when it is absent. Two reading styles coexist: `containsKey && !=
 * null` followed by a hard `as` cast throws ClassCastException on a value of the wrong type,
 * whereas `as?` falls back to the default instead. The lambdas share no mutable state, so they can
 * be invoked in any order.
 */
package com.drarevik.pratices

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import com.drarevik.pratices.ui.photorecg.PhotoTakePage
import com.drarevik.pratices.ui.practice.chinese.ChinesePracticePage
import com.drarevik.pratices.ui.practice.english.EnglishPracticePage
import com.drarevik.pratices.ui.practice.math.MathPracticePage
import com.drarevik.pratices.ui.practicepopup.PracticeContinueSignPage
import com.drarevik.pratices.ui.print.PracticePrintPage
import com.drarevik.pratices.ui.questionpreview.QuestionPreviewPage
import com.drarevik.pratices.ui.record.PracticeRecordPage
import com.drarevik.pratices.ui.report.PracticeReportPage
import com.drarevik.pratices.ui.specail.unit.UnitPracticePage
import com.drarevik.pratices.ui.specail.weak.WeakPointPracticeViewPage
import com.drarevik.pratices.ui.test.PracticeTestPage
import com.drarevik.pratices.ui.todayerr.TodayErrNoteBookPage
import com.drarevik.pratices.ui.tools.errall.ErrBookAllPage
import com.drarevik.pratices.ui.tools.errbook.ErrNoteBookPage
import com.drarevik.pratices.ui.tools.errhighrate.ErrHighRateAndWeakPage
import com.drarevik.pratices.ui.tools.errpractice.ErrPracticePage
import com.drarevik.pratices.ui.tools.record.detail.PracticeRecordDetailPage
import com.drarevik.pratices.ui.tools.record.list.PracticeRecordListPage
import com.drarevik.pratices.ui.tools.weak.ErrBookWeakPage
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.SignInfo

/**
 * Each lambda is stored in a val of a nested object, so it is created once when the object
 * initialises and every access returns the same function instance.
 */
internal object ComposableSingletons {
    internal object PracticeRouterKt {
        @JvmField
        val questionPreviewRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else ""
                val sessionId = if (args.containsKey("sessionId") && args["sessionId"] != null) args["sessionId"] as String else ""
                val categoryId = if (args.containsKey("categoryId") && args["categoryId"] != null) args["categoryId"] as Int else CategoryType.ENGLISH.value
                val title = if (args.containsKey("title") && args["title"] != null) args["title"] as String else ""
                val needBackUp = if (args.containsKey("needBackUp") && args["needBackUp"] != null) args["needBackUp"] as Boolean else false
                val planId = if (args.containsKey("planId") && args["planId"] != null) args["planId"] as String else null
                val questionPreview = if (args.containsKey("questionPreview") && args["questionPreview"] != null) args["questionPreview"] as PreviewResData else null
                val flashcardMode = if (args.containsKey("flashcardMode")) args["flashcardMode"] as? Int ?: 1 else 1
                @Suppress("UNCHECKED_CAST")
                val questions = (args["questions"] as? List<*>)?.filterIsInstance<QuestionBean>() ?: emptyList()
                val params = args["params"] as? PracticeParams
                QuestionPreviewPage(kidId, sessionId, categoryId, title, needBackUp, planId, questionPreview, flashcardMode, questions, params)
            }

        /**
         * hasUnCheckCache decides which of two page calls runs; a missing or null flag counts as
         * false.
         */
        @JvmField
        val photoTakeRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val hasUnCheckCache = if (args.containsKey("hasUnCheckCache") && args["hasUnCheckCache"] != null) args["hasUnCheckCache"] as Boolean else false
                if (hasUnCheckCache) {
                    // In cache mode every other key is ignored, and the page gets an empty list,
                    // the flag true and no result.
                    PhotoTakePage(emptyList(), true, null)
                } else {
                    // The hard cast only checks that the value is a List; element types are not
                    // verified at this point.
                    @Suppress("UNCHECKED_CAST")
                    val questions = if (args.containsKey("questions") && args["questions"] != null) args["questions"] as List<QuestionBean> else emptyList()
                    // A value of any type other than PracticeResultInfo throws here rather than
                    // becoming null.
                    val resultInfo = if (args.containsKey("resultInfo") && args["resultInfo"] != null) args["resultInfo"] as PracticeResultInfo else null
                    // isRetake falls back to false when the key is absent, null or holds a
                    // non-Boolean.
                    val isRetake = if (args.containsKey("isRetake")) args["isRetake"] as? Boolean ?: false else false
                    // Only this branch passes isRetake, so the retake flag never reaches the page
                    // in cache mode.
                    PhotoTakePage(questions, false, resultInfo, isRetake)
                }
            }

        /**
         * Only needManualDictationGrading uses a safe cast. A non-Boolean there becomes false,
         * while a wrong type under questions or resultInfo throws.
         */
        @JvmField
        val practiceReportRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                @Suppress("UNCHECKED_CAST")
                val questions = if (args.containsKey("questions") && args["questions"] != null) args["questions"] as List<QuestionBean> else emptyList()
                val resultInfo = if (args.containsKey("resultInfo") && args["resultInfo"] != null) args["resultInfo"] as PracticeResultInfo else null
                val needManualDictationGrading = args["needManualDictationGrading"] as? Boolean ?: false
                PracticeReportPage(questions, resultInfo, needManualDictationGrading)
            }

        /**
         * categoryId falls back to CategoryType.ENGLISH.value when missing or null and is the only
         * map value handed to the page, alongside a fixed string literal.
         */
        @JvmField
        val printRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                @Suppress("UNCHECKED_CAST")
                val questions = if (args.containsKey("questions") && args["questions"] != null) args["questions"] as List<QuestionBean> else emptyList()
                val categoryId = if (args.containsKey("categoryId") && args["categoryId"] != null) args["categoryId"] as Int else CategoryType.ENGLISH.value
                val time = if (args.containsKey("time") && args["time"] != null) args["time"] as Long else 0L
                PracticePrintPage(categoryId, "数学练习")
            }

        /**
         * kidId has three states. An absent key gives null, a key present with a null value gives
         * "", and anything else is cast to String.
         */
        @JvmField
        val weakPointRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.ENGLISH
                val kidId = if (args.containsKey("kidId")) {
                    // Present-but-null is mapped to an empty string, not to null.
                    if (args["kidId"] == null) "" else args["kidId"] as String
                } else {
                    // Only a completely missing key produces null.
                    null
                }
                WeakPointPracticeViewPage(categoryType, kidId)
            }

        /**
         * Only the category is read, and any other entries are ignored. A missing or null category
         * means CategoryType.ENGLISH.
         */
        @JvmField
        val unitPracticeRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.ENGLISH
                UnitPracticePage(categoryType)
            }

        /**
         * Both values use hard casts. The defaults are English and an empty kidId.
         */
        @JvmField
        val errNoteBookRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.ENGLISH
                val kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else ""
                ErrNoteBookPage(categoryType, kidId)
            }

        /**
         * The category is resolved through categoryOf. Every other value uses a safe cast, so a
         * missing, null or mistyped entry yields "" for strings and 0 for unitId and lessonId
         * instead of throwing.
         */
        @JvmField
        val errPracticeRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val categoryType = categoryOf(args, "categoryType")
                val kidId = args["kidId"] as? String ?: ""
                val date = args["date"] as? String ?: ""
                val textbookId = args["textbookId"] as? String ?: ""
                val unitId = args["unitId"] as? Int ?: 0
                val lessonId = args["lessonId"] as? Int ?: 0
                ErrPracticePage(categoryType, kidId, date, textbookId, unitId, lessonId)
            }

        /**
         * kidId and textbookId default to "" but are hard-cast, so a non-String value throws.
         */
        @JvmField
        val errHighRateRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val categoryType = categoryOf(args, "categoryType")
                val kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else ""
                val textbookId = if (args.containsKey("textbookId") && args["textbookId"] != null) args["textbookId"] as String else ""
                ErrHighRateAndWeakPage(categoryType, kidId, textbookId)
            }

        /**
         * grade, semester, unitId and range all default to 0 here, unlike errBookWeakRoute where
         * grade and semester default to -1. errScope is read only by this route.
         */
        @JvmField
        val errBookAllRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.ENGLISH
                val kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else ""
                val grade = if (args.containsKey("grade") && args["grade"] != null) args["grade"] as Int else 0
                val semester = if (args.containsKey("semester") && args["semester"] != null) args["semester"] as Int else 0
                val textbookId = if (args.containsKey("textbookId") && args["textbookId"] != null) args["textbookId"] as String else ""
                val unitId = if (args.containsKey("unitId") && args["unitId"] != null) args["unitId"] as Int else 0
                val range = if (args.containsKey("range") && args["range"] != null) args["range"] as Int else 0
                val summaryDesc = if (args.containsKey("summaryDesc") && args["summaryDesc"] != null) {
                    // The value must already be an AnnotatedString; a plain String under this key
                    // throws ClassCastException.
                    args["summaryDesc"] as AnnotatedString
                } else {
                    // Empty annotated text keeps the argument non-null when no summary was
                    // supplied.
                    buildAnnotatedString { append("") }
                }
                val errScope = if (args.containsKey("errScope") && args["errScope"] != null) args["errScope"] as String else ""
                ErrBookAllPage(kidId, categoryType, range, grade, semester, textbookId, unitId, summaryDesc, errScope)
            }

        /**
         * This route reads the same keys as errBookAllRoute except errScope. An empty map gives
         * grade -1, semester -1, unitId 0, range 0, kidId "" and textbookId "".
         */
        @JvmField
        val errBookWeakRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.ENGLISH
                val kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else ""
                val grade = if (args.containsKey("grade") && args["grade"] != null) args["grade"] as Int else -1
                val semester = if (args.containsKey("semester") && args["semester"] != null) args["semester"] as Int else -1
                val textbookId = if (args.containsKey("textbookId") && args["textbookId"] != null) args["textbookId"] as String else ""
                val unitId = if (args.containsKey("unitId") && args["unitId"] != null) args["unitId"] as Int else 0
                val range = if (args.containsKey("range") && args["range"] != null) args["range"] as Int else 0
                val summaryDesc = if (args.containsKey("summaryDesc") && args["summaryDesc"] != null) {
                    // The same hard-cast rule as in errBookAllRoute applies: only an
                    // AnnotatedString is accepted.
                    args["summaryDesc"] as AnnotatedString
                } else {
                    buildAnnotatedString { append("") }
                }
                ErrBookWeakPage(kidId, categoryType, range, grade, semester, textbookId, unitId, summaryDesc)
            }

        /**
         * If signInfo is missing, null or fails the cast, the lambda either emits nothing or
         * throws, so no sign page appears without a SignInfo.
         */
        @JvmField
        val continueSignRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val signInfo = if (args.containsKey("signInfo") && args["signInfo"] != null) args["signInfo"] as SignInfo else null
                if (signInfo != null) {
                    // Reached only with a non-null SignInfo, which is the page's sole argument.
                    PracticeContinueSignPage(signInfo)
                }
            }

        /**
         * The Bundle parameter is never read, so the record page is composed with no arguments
         * whatever the Bundle holds.
         */
        @JvmField
        val practiceRecordRoute: @Composable (Bundle) -> Unit =
            { args ->
                PracticeRecordPage()
            }

        /**
         * kidId defaults to "", while date, title and planId default to null, so the page can tell
         * an absent filter apart from an empty one.
         */
        @JvmField
        val recordListRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else ""
                val date = if (args.containsKey("date") && args["date"] != null) args["date"] as String else null
                val title = if (args.containsKey("title") && args["title"] != null) args["title"] as String else null
                val subjects = if (args.containsKey("subjects")) {
                    // A non-list value under subjects becomes null here instead of throwing.
                    val list = args["subjects"] as? List<*>
                    // Only Int entries survive, so [1, "2", null, 3] yields [1, 3]. A null list
                    // yields an empty list.
                    list?.filterIsInstance<Int>() ?: emptyList()
                } else {
                    // A missing subjects key gives the same empty list as a non-list value.
                    emptyList()
                }
                val planId = if (args.containsKey("planId") && args["planId"] != null) args["planId"] as String else null
                PracticeRecordListPage(kidId, date, title, subjects, planId)
            }

        /**
         * subject defaults to 0, kidId and sessionId to "", and title to null. All four use hard
         * casts.
         */
        @JvmField
        val recordDetailRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else ""
                val subject = if (args.containsKey("subject") && args["subject"] != null) args["subject"] as Int else 0
                val sessionId = if (args.containsKey("sessionId") && args["sessionId"] != null) args["sessionId"] as String else ""
                val title = if (args.containsKey("title") && args["title"] != null) args["title"] as String else null
                PracticeRecordDetailPage(kidId, subject, sessionId, title)
            }

        /**
         * The Bundle is ignored, and the page takes no parameters.
         */
        @JvmField
        val todayErrNoteBookRoute: @Composable (Bundle) -> Unit =
            { args ->
                TodayErrNoteBookPage()
            }

        /**
         * The Bundle is ignored, and the test page is composed with no arguments.
         */
        @JvmField
        val practiceTestRoute: @Composable (Bundle) -> Unit =
            { args ->
                PracticeTestPage()
            }

        /**
         * params is required. Without it nothing is composed, while questions may be absent and
         * default to an empty list.
         */
        @JvmField
        val englishPracticeRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val params = if (args.containsKey("params") && args["params"] != null) args["params"] as PracticeParams else null
                @Suppress("UNCHECKED_CAST")
                val questions = if (args.containsKey("questions") && args["questions"] != null) args["questions"] as List<QuestionBean> else emptyList()
                if (params != null) {
                    // Runs only when params is a non-null PracticeParams; a value of another type
                    // would already have thrown at the cast above.
                    EnglishPracticePage(params, questions)
                }
            }

        /**
         * This route reads the same keys, with the same defaults and the same requirement of
         * non-null params, as the English route.
         */
        @JvmField
        val chinesePracticeRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val params = if (args.containsKey("params") && args["params"] != null) args["params"] as PracticeParams else null
                @Suppress("UNCHECKED_CAST")
                val questions = if (args.containsKey("questions") && args["questions"] != null) args["questions"] as List<QuestionBean> else emptyList()
                if (params != null) {
                    // Skipped entirely when params is absent, so the screen stays empty rather
                    // than opening with default parameters.
                    ChinesePracticePage(params, questions)
                }
            }

        /**
         * This route reads the same keys, with the same defaults and the same requirement of
         * non-null params, as the English and Chinese routes.
         */
        @JvmField
        val mathPracticeRoute: @Composable (Map<String, Any?>) -> Unit =
            { args ->
                val params = if (args.containsKey("params") && args["params"] != null) args["params"] as PracticeParams else null
                @Suppress("UNCHECKED_CAST")
                val questions = if (args.containsKey("questions") && args["questions"] != null) args["questions"] as List<QuestionBean> else emptyList()
                if (params != null) {
                    // Receives the question list as given. Elements are not type-checked before
                    // use, because the cast above only checked for a List.
                    MathPracticePage(params, questions)
                }
            }
    }
}
