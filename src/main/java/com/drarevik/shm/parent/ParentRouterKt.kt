/*
 * Maps each parent-side route to a composable that draws its page, exposing the entries as
 * properties of ParentRouterKt. Entries typed on Bundle ignore their argument and call a page with
 * no parameters. Entries typed on Map pass the map to a private helper, which reads named keys,
 * puts a default in place of absent or null values and forwards the results as page parameters.
 * The helpers hold no state, so each page's arguments depend only on the map given. JvmName puts
 * the top-level helpers in a JVM class named ParentRouterPages.
 */
@file:JvmName("ParentRouterPages")

package com.drarevik.shm.parent

import android.os.Bundle
import androidx.compose.runtime.Composable
import com.drarevik.shm.parent.plan.create.ErrAndWeaksPlanCreatePage
import com.drarevik.shm.parent.plan.create.PlanCreateChoosePage
import com.drarevik.shm.parent.plan.create.ReviewPlanCreatePage
import com.drarevik.shm.parent.plan.daily.ChineseDailyWordsManagePage
import com.drarevik.shm.parent.plan.daily.DailyPlanViewPage
import com.drarevik.shm.parent.plan.daily.EnglishQuestionTypeSettingPage
import com.drarevik.shm.parent.plan.history.PlanHistoryPage
import com.drarevik.shm.parent.plan.ket.learn.KetLearnPlanCreatePage
import com.drarevik.shm.parent.plan.ket.learn.KetLearnPlanDetailPage
import com.drarevik.shm.parent.plan.ket.review.KetReviewPlanCreatePage
import com.drarevik.shm.parent.plan.ket.review.KetReviewPlanDetailPage
import com.drarevik.shm.parent.plan.special.ErrAndWeaksPlanDetailPage
import com.drarevik.shm.parent.plan.special.ReviewPlanDetailPage
import com.drarevik.shm.parent.plan.special.modify.ErrAndWeaksPlanModifyPage
import com.drarevik.shm.parent.ui.avatardiy.AvatarDIYPage
import com.drarevik.shm.parent.ui.pwdreset.PwdResetPage
import com.drarevik.shm.parent.ui.settings.SettingHome
import com.drarevik.shm.parent.ui.settings.about.AboutPage
import com.drarevik.shm.parent.ui.settings.account.KidManagerPage
import com.drarevik.shm.parent.ui.settings.feedback.FeedbackPage
import com.drarevik.shm.parent.ui.settings.kideidt.KidEditPage
import com.drarevik.shm.parent.ui.settings.report.ReportPage
import com.drarevik.shm.parent.ui.settings.thanks.ThanksPage
import com.drarevik.shm.parent.ui.settings.vipcode.VipCodePage
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.PlanType
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailBottomActionType

/**
 * Parent 路由目标与参数解析器注册。
 * 所有无参数页面用 { _ -> ... }，有参数页面从 Map 中解析。
 */
internal object ParentRouterKt {

    /**
     * These entries take a Bundle but never read it, so anything placed in it does not reach the
     * page.
     */
    val settingHome: @Composable (Bundle) -> Unit = { _ -> settingHomeScreen() }
    val kidManager: @Composable (Bundle) -> Unit = { _ -> kidManagerScreen() }
    /**
     * These entries take a Map<String, Any?> and pass it whole to the matching helper below, which
     * does all key lookup and defaulting.
     */
    val avatarDiy: @Composable (Map<String, Any?>) -> Unit = { args -> avatarDiyScreen(args) }
    val pwdReset: @Composable (Map<String, Any?>) -> Unit = { args -> pwdResetScreen(args) }
    val about: @Composable (Bundle) -> Unit = { _ -> aboutScreen() }
    val thanks: @Composable (Bundle) -> Unit = { _ -> thanksScreen() }
    val kidEdit: @Composable (Map<String, Any?>) -> Unit = { args -> kidEditScreen(args) }
    val feedback: @Composable (Bundle) -> Unit = { _ -> feedbackScreen() }
    val report: @Composable (Bundle) -> Unit = { _ -> reportScreen() }
    val planCreateChoose: @Composable (Map<String, Any?>) -> Unit = { args -> planCreateChooseScreen(args) }
    val reviewPlanCreate: @Composable (Map<String, Any?>) -> Unit = { args -> reviewPlanCreateScreen(args) }
    val errAndWeaksPlanCreate: @Composable (Map<String, Any?>) -> Unit = { args -> errAndWeaksPlanCreateScreen(args) }
    val errAndWeaksPlanDetail: @Composable (Map<String, Any?>) -> Unit = { args -> errAndWeaksPlanDetailScreen(args) }
    val errAndWeaksPlanModify: @Composable (Map<String, Any?>) -> Unit = { args -> errAndWeaksPlanModifyScreen(args) }
    val dailyPlanView: @Composable (Map<String, Any?>) -> Unit = { args -> dailyPlanViewScreen(args) }
    val reviewPlanDetail: @Composable (Map<String, Any?>) -> Unit = { args -> reviewPlanDetailScreen(args) }
    val chineseDailyWordsManage: @Composable (Map<String, Any?>) -> Unit = { args -> chineseDailyWordsManageScreen(args) }
    val planHistory: @Composable (Bundle) -> Unit = { _ -> planHistoryScreen() }
    val vipCode: @Composable (Bundle) -> Unit = { _ -> vipCodeScreen() }
    val englishQuestionTypeSetting: @Composable (Map<String, Any?>) -> Unit = { args -> englishQuestionTypeSettingScreen(args) }
    val ketLearnPlanCreate: @Composable (Map<String, Any?>) -> Unit = { args -> ketLearnPlanCreateScreen(args) }
    val ketLearnPlanDetail: @Composable (Map<String, Any?>) -> Unit = { args -> ketLearnPlanDetailScreen(args) }
    val ketReviewPlanCreate: @Composable (Map<String, Any?>) -> Unit = { args -> ketReviewPlanCreateScreen(args) }
    val ketReviewPlanDetail: @Composable (Map<String, Any?>) -> Unit = { args -> ketReviewPlanDetailScreen(args) }
}

/**
 * Thin wrappers that let the lambdas above call each page with no arguments.
 */
@Composable private fun settingHomeScreen() = SettingHome()
@Composable private fun kidManagerScreen() = KidManagerPage()
@Composable private fun aboutScreen() = AboutPage()
@Composable private fun thanksScreen() = ThanksPage()
@Composable private fun feedbackScreen() = FeedbackPage()
@Composable private fun reportScreen() = ReportPage()
@Composable private fun planHistoryScreen() = PlanHistoryPage()
@Composable private fun vipCodeScreen() = VipCodePage()

/**
 * The kidId value must already be a String: a value of another type throws ClassCastException,
 * while an absent or null kidId gives an empty string.
 */
@Composable private fun avatarDiyScreen(args: Map<String, Any?>) {
    AvatarDIYPage(
        kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else "",
    )
}

/**
 * The map key is title, but its value goes to the page's argument parameter, and it stays null
 * rather than empty when missing.
 */
@Composable private fun pwdResetScreen(args: Map<String, Any?>) {
    PwdResetPage(
        argument = if (args.containsKey("title") && args["title"] != null) args["title"] as String else null,
    )
}

/**
 * Two lookup styles are mixed here: kidId throws on a non-String value, but showGradeEdit goes
 * through as?, so a non-Boolean such as the string "true" quietly becomes false.
 */
@Composable private fun kidEditScreen(args: Map<String, Any?>) {
    KidEditPage(
        kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else "",
        onlyGrade = (args["showGradeEdit"] as? Boolean) ?: false,
    )
}

/**
 * Only kidId is read, and it is an empty string when the key is absent or null.
 */
@Composable private fun planCreateChooseScreen(args: Map<String, Any?>) {
    PlanCreateChoosePage(
        kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else "",
    )
}

/**
 * categoryType must be a CategoryType instance, not its name, so a String "CHINESE" throws
 * ClassCastException; absent or null gives CategoryType.CHINESE.
 */
@Composable private fun reviewPlanCreateScreen(args: Map<String, Any?>) {
    ReviewPlanCreatePage(
        categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.CHINESE,
        kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else "",
    )
}

/**
 * With an empty map the page gets CHINESE, an empty kidId and
 * ShareUiPlanCreatePlanType.HighRateErr.
 */
@Composable private fun errAndWeaksPlanCreateScreen(args: Map<String, Any?>) {
    ErrAndWeaksPlanCreatePage(
        categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.CHINESE,
        kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else "",
        planType = if (args.containsKey("planType") && args["planType"] != null) args["planType"] as ShareUiPlanCreatePlanType else ShareUiPlanCreatePlanType.HighRateErr,
    )
}

/**
 * planSubType must be a boxed Int, so 2L (a Long) throws ClassCastException instead of matching;
 * absent or null falls back to 2.
 */
@Composable private fun errAndWeaksPlanDetailScreen(args: Map<String, Any?>) {
    ErrAndWeaksPlanDetailPage(
        categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.CHINESE,
        kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else "",
        planId = if (args.containsKey("planId") && args["planId"] != null) args["planId"] as String else "",
        planSubType = if (args.containsKey("planSubType") && args["planSubType"] != null) args["planSubType"] as Int else 2,
        bottomActionType = if (args.containsKey("bottomActionType") && args["bottomActionType"] != null) {
            // The else branch covers both a missing key and an explicit null value.
            args["bottomActionType"] as ShareUiErrOrWeaksPlanDetailBottomActionType
        } else {
            ShareUiErrOrWeaksPlanDetailBottomActionType.ViewFullStudyRecord
        },
    )
}

/**
 * detailJson is forwarded as a raw String, and an empty string when missing. Any parsing happens
 * in the page, not here.
 */
@Composable private fun errAndWeaksPlanModifyScreen(args: Map<String, Any?>) {
    ErrAndWeaksPlanModifyPage(
        categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.CHINESE,
        kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else "",
        planId = if (args.containsKey("planId") && args["planId"] != null) args["planId"] as String else "",
        planSubType = if (args.containsKey("planSubType") && args["planSubType"] != null) args["planSubType"] as Int else 2,
        detailJson = if (args.containsKey("detailJson") && args["detailJson"] != null) args["detailJson"] as String else "",
    )
}

/**
 * onlyEdit uses a hard cast that throws on a non-Boolean, whereas highlightDictationSetting falls
 * back to false on any non-Boolean value.
 */
@Composable private fun dailyPlanViewScreen(args: Map<String, Any?>) {
    DailyPlanViewPage(
        categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.CHINESE,
        onlyEdit = if (args.containsKey("onlyEdit") && args["onlyEdit"] != null) args["onlyEdit"] as Boolean else false,
        highlightDictationSetting = (args["highlightDictationSetting"] as? Boolean) ?: false,
    )
}

/**
 * planType here is an Int, not an enum, and defaults to PlanType.KET.type. Both keys use as?, so a
 * wrong type gives the default instead of throwing.
 */
@Composable private fun ketLearnPlanCreateScreen(args: Map<String, Any?>) {
    KetLearnPlanCreatePage(
        planType = (args["planType"] as? Int) ?: PlanType.KET.type,
        kidId = (args["kidId"] as? String) ?: "",
    )
}

/**
 * planId throws on a non-String value, while kidId becomes an empty string on a wrong type as well
 * as when it is missing.
 */
@Composable private fun ketLearnPlanDetailScreen(args: Map<String, Any?>) {
    KetLearnPlanDetailPage(
        planId = if (args.containsKey("planId") && args["planId"] != null) args["planId"] as String else "",
        kidId = (args["kidId"] as? String) ?: "",
    )
}

/**
 * Reads the same keys with the same defaults as ketLearnPlanCreateScreen, so one argument map can
 * drive either create page.
 */
@Composable private fun ketReviewPlanCreateScreen(args: Map<String, Any?>) {
    KetReviewPlanCreatePage(
        planType = (args["planType"] as? Int) ?: PlanType.KET.type,
        kidId = (args["kidId"] as? String) ?: "",
    )
}

/**
 * The isRecording parameter is filled from the showPracticeButton key, so callers must set
 * showPracticeButton to control it; a missing key or non-Boolean value gives false.
 */
@Composable private fun ketReviewPlanDetailScreen(args: Map<String, Any?>) {
    KetReviewPlanDetailPage(
        planId = if (args.containsKey("planId") && args["planId"] != null) args["planId"] as String else "",
        kidId = (args["kidId"] as? String) ?: "",
        isRecording = (args["showPracticeButton"] as? Boolean) ?: false,
    )
}

/**
 * isListPos is read from the isUpdate key and needs a Boolean; a value of another type throws
 * ClassCastException.
 */
@Composable private fun reviewPlanDetailScreen(args: Map<String, Any?>) {
    ReviewPlanDetailPage(
        categoryType = if (args.containsKey("categoryType") && args["categoryType"] != null) args["categoryType"] as CategoryType else CategoryType.CHINESE,
        kidId = if (args.containsKey("kidId") && args["kidId"] != null) args["kidId"] as String else "",
        planId = if (args.containsKey("planId") && args["planId"] != null) args["planId"] as String else "",
        isListPos = if (args.containsKey("isUpdate") && args["isUpdate"] != null) args["isUpdate"] as Boolean else false,
    )
}

/**
 * isLandscape comes from the showGradeEdit key, the same key kidEditScreen reads for onlyGrade, so
 * one map can set both pages.
 */
@Composable private fun chineseDailyWordsManageScreen(args: Map<String, Any?>) {
    ChineseDailyWordsManagePage(
        isLandscape = if (args.containsKey("showGradeEdit") && args["showGradeEdit"] != null) args["showGradeEdit"] as Boolean else false,
    )
}

/**
 * The cast checks only that the value is a List, because generic element types are erased at
 * runtime. A list holding non-String items passes here and fails only when an item is read as a
 * String.
 */
@Composable private fun englishQuestionTypeSettingScreen(args: Map<String, Any?>) {
    EnglishQuestionTypeSettingPage(
        groupsToShow = if (args.containsKey("groupsToShow") && args["groupsToShow"] != null) args["groupsToShow"] as List<String> else emptyList(),
    )
}
