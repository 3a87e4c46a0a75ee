package com.drarevik.shm.parent

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.lifecycle.ViewModel
import com.drarevik.shm.parent.plan.create.vms.ErrAndWeaksPlanCreateViewModel
import com.drarevik.shm.parent.plan.create.vms.PlanCreateChooseViewModel
import com.drarevik.shm.parent.plan.create.vms.ReviewPlanCreateViewModel
import com.drarevik.shm.parent.plan.daily.vms.ChineseDailyWordsManageViewModel
import com.drarevik.shm.parent.plan.daily.vms.DailyPlanViewViewModel
import com.drarevik.shm.parent.plan.daily.vms.DiyWordItemType
import com.drarevik.shm.parent.plan.daily.vms.EnglishQuestionTypeSettingVM
import com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanCreateViewModel
import com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanDetailViewModel
import com.drarevik.shm.parent.plan.ket.review.vms.KetReviewPlanCreateViewModel
import com.drarevik.shm.parent.plan.ket.review.vms.KetReviewPlanDetailViewModel
import com.drarevik.shm.parent.plan.history.vms.PlanHistoryViewModel
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.home.SpecialHomeViewModel
import com.drarevik.shm.parent.plan.special.ReviewPlanDetailViewModel
import com.drarevik.shm.parent.plan.special.modify.vms.ErrAndWeaksPlanModifyViewModel
import com.drarevik.shm.parent.plan.special.vms.ErrAndWeaksPlanDetailViewModel
import com.tortetra.base.model.PlanType
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.navigation.ZNavigator
import com.tortetra.shengma.launchPastGuide
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateStep
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import com.drarevik.shm.parent.ui.pwdreset.PwdResetViewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.await
import com.tortetra.shengma.signInWithKid
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parent part's jobs, each opened through its route on a device user with one kid. */
class ParentTest : AppTest() {
    /** Opens the app signed in with a kid (the shared helper, once per JVM); returns the kid's id. */
    private fun withKid(): String {
        launch()
        val user = Interfaces.userProvider
        if (!user.isLogin() || user.getKidList().isNullOrEmpty()) {
            signInWithKid()
            Thread.sleep(500); await { true }   // lets the sign-in's own navigation finish first
        }
        return user.getKidList()!!.first().kidId
    }

    private fun post(path: String, body: Map<String, Any>) = RetrofitUtil.apiService().post(path, body).execute().body()!!.string()

    /** Orders a month for [kid]; the test, not the stand-in, marks it paid. */
    private fun pay(kid: String) {
        val order = post("api/app/v1/pay/create", mapOf("goodsId" to "1-1", "kidId" to kid, "payType" to 1))
        server.store.markOrderPaid(Regex("\"orderId\":\"(\\w+)\"").find(order)!!.groupValues[1])
        val refresh = MainScope().launch { Interfaces.userProvider.refreshUserInfo() }
        await { refresh.isCompleted }
    }

    /** The view model of the page on top (the one its route's composable made). */
    private inline fun <reified T : ViewModel> page(): T =
        ZNavigator.currentEntry!!.viewModelStore.let { store -> store.keys().firstNotNullOf { store[it] as? T } }

    private fun ui(block: () -> Unit) = compose.runOnUiThread(block)

    /** Waits for [done], letting the main looper's clock run (the pages' delays). */
    private fun advanceUntil(done: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); done() }

    private fun opens(route: String, args: Map<String, Any?>? = null) {
        open(route, args)
        Thread.sleep(300); await { true }   // the page's first replies land on the main looper
        assertEquals(route, route())
        saveScreen(route)
    }

    /** Opens the plan type choice and taps the create button of the row titled [title]. */
    private fun chooseToCreate(kid: String, title: String) {
        open("parent_plan_create_choose_page", mapOf("kidId" to kid))
        val choose = page<PlanCreateChooseViewModel>()
        await { choose.groups.any { g -> g.items.any { it.tabTitle == title } } }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        compose.onNode(hasText("plan create choose create") and hasAnyAncestor(hasAnyChild(hasText(title)))).performClick()
    }

    @Test fun settingsPages() {
        val kid = withKid()
        opens("parent_setting_page")
        opens("parent_setting_account_manage_page")
        opens("parent_setting_kid_edit_page", mapOf("kidId" to kid))
        opens("parent_setting_avatar_page", mapOf("kidId" to kid))
        opens("parent_setting_about_page")
        opens("parent_setting_thx_page")
        opens("parent_setting_feedback_page")
        opens("parent_setting_report_page")
        opens("parent_setting_vip_code_page")
        opens("parent_pwd_reset_page", mapOf("title" to "x"))
    }

    @Test fun vipCodeIsRefused() {
        withKid()
        open("parent_setting_vip_code_page")
        compose.onNode(hasSetTextAction()).performTextInput("ABCD1234")
        compose.onNodeWithText("vip code submit").performClick()
        await { compose.onAllNodesWithText("兑换码无效").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("parent_setting_vip_code_page", route())
        // the confirm button: a tap detector, no click action, inside the dialog's merged node
        compose.onNodeWithText("Z1", useUnmergedTree = true).performTouchInput { click() }
        await { compose.onAllNodesWithText("兑换码无效").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun feedbackAndReportAreStored() {
        withKid()
        for ((route, button, kind) in listOf(Triple("parent_setting_feedback_page", "ee", "feedback"), Triple("parent_setting_report_page", "kd", "accusation"))) {
            open(route)
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("The $kind text")
            fields[1].performTextInput("13800138000")
            compose.onNodeWithText(button).performClick()
            await { server.store.messages.any { it.get("kind").asString == kind && it.get("content").asString == "The $kind text" } }
        }
    }

    @Test fun passcodeResetTakesTheSmsCodeThenTwoEqualEntries() {
        val kid = withKid()
        val phone = server.store.users.values.first { kid in it.kids }.mobile!!
        val vm = PwdResetViewModel()
        val before = server.lastCodeFor(phone)
        compose.runOnUiThread { vm.fetchCode() }
        await { server.lastCodeFor(phone) != before }
        compose.runOnUiThread { vm.code.value = server.lastCodeFor(phone)!!; vm.verifyCode() }
        await { vm.codeVerified.value }
        compose.runOnUiThread { vm.password.value = "2580"; vm.confirmPassword.value = "2581"; vm.checkPwd() }
        assertTrue(vm.passwordMismatch.value)
        compose.runOnUiThread { vm.confirmPassword.value = "2580"; vm.checkPwd() }
        await { server.store.users.values.any { it.mobile == phone && it.passcode == "2580" } }
        await { Interfaces.userProvider.getUserInfo()?.hasSetPasscode == 1 && route() == "home" }   // the app's own answer to it
    }

    @Test fun planCreationAsksUnpaidKidsToPayAndLetsPaidKidsOn() {
        val kid = withKid()
        open("parent_plan_create_choose_page", mapOf("kidId" to kid))
        await { compose.onAllNodesWithText("plan create choose create").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("plan create choose create")[0].performClick()
                await { route() == "pay_page" }
        pay(kid)
        open("parent_plan_create_choose_page", mapOf("kidId" to kid))
        await { compose.onAllNodesWithText("plan create choose create").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("plan create choose create")[0].performClick()
        // past the VIP gate: this kid has no textbook set yet, so the page asks for it first
        await { compose.onAllNodesWithText("plan create choose child info tip").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("parent_plan_create_choose_page", route())
    }

    @Test fun planPages() {
        val kid = withKid()
        opens("parent_plan_create_choose_page", mapOf("kidId" to kid))
        opens("parent_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.CHINESE))
        opens("parent_err_book_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.CHINESE, "planType" to ShareUiPlanCreatePlanType.Weak))
        opens("parent_plan_daily_page", mapOf("categoryType" to CategoryType.CHINESE))
        opens("parent_english_question_type_setting_page", mapOf<String, Any?>())
        opens("parent_plan_daily_words_manage_page", mapOf<String, Any?>())
        opens("parent_plan_history_page")
        opens("parent_ket_learn_plan_create_page", mapOf("kidId" to kid, "planType" to 4))
        opens("parent_ket_review_plan_create_page", mapOf("kidId" to kid, "planType" to 5))
        // detail pages of a plan the server doesn't hold: the error path keeps the page
        opens("parent_err_book_plan_detail_page", mapOf("kidId" to kid, "planId" to "p-none"))
        opens("parent_plan_review_page", mapOf("kidId" to kid, "planId" to "p-none"))
        opens("parent_ket_learn_plan_detail_page", mapOf("kidId" to kid, "planId" to "p-none"))
        opens("parent_ket_review_plan_detail_page", mapOf("kidId" to kid, "planId" to "p-none"))
    }

    /** The plan tab and the parent tab of the home shell, on a later start of a signed-in user with a kid. */
    @Test fun homeShellShowsThePlanTabAndTheParentTab() {
        signInWithKid()
        SharedPrefUtils.commitBoolean("check_update", false)   // the update offer was seen on an earlier start
        launchPastGuide()
        await { route() == "home" && compose.onAllNodesWithContentDescription("tab wrongs").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("tab wrongs").performClick()
        await { compose.onAllNodesWithText("plan create entry").fetchSemanticsNodes().isNotEmpty() }
        saveScreen("parent-plan-tab")
        compose.onNodeWithContentDescription("tab parent").performClick()
        compose.waitForIdle()
        saveScreen("parent-parent-tab")   // the passcode gate (set or check) stands before the parent home
        assertEquals("home", route())
    }

    /** English review plan: the units' count from the server, the intensities, create; the plan tab lists it, its detail stops it. */
    @Test fun reviewPlanIsCreatedShownAndStopped() {
        val kid = withKid()
        pay(kid)   // the detail's update suggestion is for VIP kids
        open("parent_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.ENGLISH))
        val create = page<ReviewPlanCreateViewModel>()
        await { create.chapters.isNotEmpty() }
        ui { create.selectionMode.value = 2; create.refreshSelectedUnitIds(); create.recalculateQuestionCount() }
        await { create.questionCount.intValue > 0 }   // scope statistics
        ui { create.endDate.value = create.startDate.value; create.updateDateRange() }   // a one-day plan: enough questions
        await { !create.loading.value && create.intensityOptions.isNotEmpty() }
        ui { create.seekBarValue.intValue = 0; create.submitPlan() }   // the lightest intensity: 5 a day
        await { create.createStatus.intValue != 1 }
        assertEquals(2, create.createStatus.intValue)
        val plan = server.store.plans.values.single { it.kidId == kid }
        assertEquals(listOf(PlanType.REVIEW.type, 3, create.questionCount.intValue), listOf(plan.planType, plan.subject, plan.pids.size))
        plan.start = plan.start.minusDays(3)   // begun three days ago and not practised: with today left, behind and a day late at 5 a day

        SharedPrefUtils.commitBoolean("check_update", false)   // the update offer was seen on an earlier start
        ui { Interfaces.userProvider.markGuideShown(GuideType.Plan) }   // and the plan tab's guide, whose dialog would cover the detail
        await { server.store.kids[kid]!!.guides.contains(2) }
        open("home")   // the home shell's plan tab lists the new plan; its card opens the plan's detail
        compose.onNodeWithContentDescription("tab wrongs").performClick()
        val tab = page<SpecialHomeViewModel>()
        await { tab.planItems.any { it.planId == plan.id && it.planStatus == PlanStatus.Doing.value } }
        saveScreen("parent-plan-tab-listed")
        compose.onNodeWithText(tab.planItems.first { it.planId == plan.id }.planName!!).performClick()
        await { route() == "parent_plan_review_page" }
        val detail = page<ReviewPlanDetailViewModel>()
        await { detail.planStatus.intValue == PlanStatus.Doing.value && detail.statusType.intValue == 4 }
        saveScreen("parent_plan_review_page-created")
        val tapStatusLink = {   // the status bar's link: its character 12 is in R7's (12-15) and in M7's (10-13)
            val status = compose.onNodeWithText(detail.statusText.value.text)
            val layout = mutableListOf<TextLayoutResult>()
            status.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            status.performTouchInput { click(layout[0].getBoundingBox(12).center) }
        }
        tapStatusLink()   // M7's link: a plan a higher daily count still finishes by its end date opens the update suggestion
        await { listOf("e8 e81", "s4 5", "s4 8").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }   // a day late at its own 5, 8 a day
        saveScreen("parent_plan_review_page-update")
        assertEquals(listOf(5, 8), listOf(detail.planDetail.value!!.dailyProblemCount, detail.planDetail.value!!.updatedDailyProblemCount))
        compose.onNodeWithText("p4", useUnmergedTree = true).performTouchInput { click() }
        compose.onNodeWithText("confirm", useUnmergedTree = true).performTouchInput { click() }   // the verify dialog
        await { plan.body.get("dailyProblemCount")?.asInt == 8 && !detail.isModifyMode.value && detail.planDetail.value?.dailyProblemCount == 8 }
        plan.end = plan.end.minusDays(1)   // the end date passed with words left: no daily count finishes it any more
        ui { detail.reload() }
        await { detail.statusType.intValue == 3 }
        tapStatusLink()   // R7's link opens the modify page
        await { detail.isChapterLoading.value && compose.onAllNodesWithText("n4").fetchSemanticsNodes().isNotEmpty() }
        saveScreen("parent_plan_review_page-modify")
        ui { detail.modifyPlanStatus(PlanStatus.Delete) }
        await { plan.status == PlanStatus.Delete.value && route() == "home" }   // the stopped plan's page goes home

        open("parent_plan_history_page")   // the stopped plan is listed among the ended ones
        val history = page<PlanHistoryViewModel>()
        await { history.planList.any { it.planId == plan.id } }
        saveScreen("parent_plan_history_page-stopped")
    }

    /** Chinese review plan of the lessons' phrases only (the word setting's x5 row): it holds the phrases the page counted. */
    @Test fun chinesePhrasesReviewPlanHoldsThePhrasesCounted() {
        val kid = withKid()
        open("parent_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.CHINESE))
        val create = page<ReviewPlanCreateViewModel>()
        await { create.selectedUnitIds.isNotEmpty() }
        compose.onNodeWithText("v3", useUnmergedTree = true).performClick()   // past the scope's way to the lessons and the word setting
        await { compose.onAllNodesWithText("x5").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("x5", useUnmergedTree = true).performClick()
        await { create.selectedFilterType.intValue == 3 && create.questionCount.intValue > 0 }
        ui { create.endDate.value = create.startDate.value; create.updateDateRange() }
        await { !create.loading.value && create.intensityOptions.isNotEmpty() }
        ui { create.submitPlan() }
        await { create.createStatus.intValue != 1 }
        val plan = server.store.plans.values.single { it.kidId == kid }
        assertEquals(create.questionCount.intValue, plan.pids.size)
        assertTrue(plan.pids.all { pid -> server.store.items.single { it.pid == pid }.kind == "words" })
    }

    /** English question types: a spelling type chosen on the page is stored and shown when the page opens again. */
    @Test fun englishQuestionTypesAreSaved() {
        val kid = withKid()
        open("parent_english_question_type_setting_page", mapOf<String, Any?>())
        val types = page<EnglishQuestionTypeSettingVM>()
        await { types.items.any { it.idValue == 306 } }
        ui { types.toggleItem(types.items.first { it.idValue == 306 }); types.saveSettings(false) }
        await { !types.saving.value && server.store.kids[kid]!!.englishTypes!!.getAsJsonArray("spellingTypes").any { it.asInt == 306 } }
        open("parent_english_question_type_setting_page", mapOf<String, Any?>())
        val again = page<EnglishQuestionTypeSettingVM>()
        assertTrue(again !== types)
        await { again.items.any { it.idValue == 306 } }
        assertTrue(again.items.first { it.idValue == 306 }.selectedState.value)
    }

    /** KET learning plan: the create page's settings checked and created, stored, then shown by its detail page. */
    @Test fun ketLearnPlanIsCreatedAndShown() {
        val kid = withKid()
        pay(kid)   // creating a plan is for VIP kids
        chooseToCreate(kid, "KET词汇学习计划")
        await { route() == "parent_ket_learn_plan_create_page" }
        val create = page<KetLearnPlanCreateViewModel>()
        ui { create.setQuestionCountIndex(3); create.onStartPlanClick() }   // 40 a day; no KET plan yet
        await { create.creating.value }
        ui { create.createPlan() }
        await { create.stepState.intValue != KetLearnPlanCreateViewModel.STATE_LOADING }
        val plan = server.store.plans[create.planId.value]!!
        assertEquals(listOf(PlanType.KET.type, 1, 40), listOf(plan.planType, plan.planSubtype, plan.body.get("dailyProblemCount").asInt))
        assertEquals("KET词汇学习计划", plan.body.get("planName").asString)

        open("parent_ket_learn_plan_detail_page", mapOf("kidId" to kid, "planId" to plan.id))
        val detail = page<KetLearnPlanDetailViewModel>()
        await { detail.loaded.value }
        saveScreen("parent_ket_learn_plan_detail_page-created")
        assertEquals(listOf(PlanStatus.Doing.value, 40, 2), listOf(detail.planStatus.intValue, detail.dailyProblemCount.intValue, detail.flashcardMode.intValue))
        assertEquals(listOf("MEANING", "LISTENING"), detail.selectedQuestionTypes.toList())
    }

    /** KET pre-exam review plan: the kid's words over the chosen days, created, shown, paused, modified (VIP) and stopped. */
    @Test fun ketReviewPlanIsCreatedShownAndChanged() {
        val kid = withKid()
        pay(kid)   // the plan's creation and the detail page's modify page are behind checkPro
        chooseToCreate(kid, "KET考前复习计划")
        await { route() == "parent_ket_review_plan_create_page" }
        val create = page<KetReviewPlanCreateViewModel>()
        await { create.seekBarPoints.isNotEmpty() }
        assertTrue(create.seekBarPoints.none { it.enabled })   // up to the mid date the kid's few words can't fill each day
        ui { create.onEndDateSelected(create.endDateText) }   // the earliest end date: 15 days
        await { create.canStartState.value }
        ui { create.onStartPlanClick() }
        await { create.creatingPlanState.value }   // no KET review plan yet: the confirm dialog
        ui { create.createPlan() }
        advanceUntil { compose.onAllNodesWithText("a5").fetchSemanticsNodes().isNotEmpty() }   // the creating view's completed view
        compose.onNodeWithText("a5", useUnmergedTree = true).performTouchInput { click() }   // a tap detector, no click action
        await { route() == "parent_ket_review_plan_detail_page" }
        val plan = server.store.plans[create.remarkState.value]!!
        assertEquals(listOf(PlanType.KET.type, 2, 2, 14L), listOf(plan.planType, plan.planSubtype, plan.intensity, ChronoUnit.DAYS.between(plan.start, plan.end)))

        val detail = page<KetReviewPlanDetailViewModel>()
        await { detail.planLoaded.value }
        saveScreen("parent_ket_review_plan_detail_page-created")
        assertEquals(listOf("MEANING", "LISTENING"), detail.questionTypes.toList())
        ui { detail.updatePlanStatus(PlanStatus.Pause) }
        await { plan.status == PlanStatus.Pause.value && !detail.requesting.value }
        compose.onAllNodesWithText("ui plan modify")[0].performClick()   // the overview card's action
        await { detail.showModifyPage.value && detail.seekBarPoints.isNotEmpty() }
        val end = LocalDate.now().plusDays(20)   // 21 days: only the three-round intensity has a word a day
        ui { detail.onEndDateSelected(end.toString()) }
        await { detail.modifyEnabled.value }
        ui { detail.modifyPlan() }
        await { plan.end == end && plan.intensity == 3 && detail.endDate.value == end.toString() }
        ui { detail.requestStopPlan(); detail.stopPlan() }
        await { plan.status == PlanStatus.Delete.value }
    }

    /** The kid's city: its row opens the city page, whose province and city selectors are on screen. */
    @Test fun cityPageShowsItsSelectors() {
        val kid = withKid()
        open("parent_setting_kid_edit_page", mapOf("kidId" to kid))
        compose.onNodeWithText("city").performClick()
        await { compose.onAllNodesWithText("select province").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("select province").assertIsDisplayed()
    }

    /** Wrong answers in a maths practice become the kid's mistakes (the practice part's report submits them). */
    private fun mathsMistakes(kid: String) {
        val params = PracticeParams(CategoryType.MATH.value, kid, PracticeType.DAILY, "练习")
        ui { Interfaces.getPracticeProvider().startPractice(params, MainScope()) }
        advanceUntil { route() == "practice_preview_page" }
        val questions = Interfaces.getPracticeProvider().getQuestions(params.sessionId!!)!!
        questions.forEach { q -> q.userAnswers = listOf("0"); q.answerState().value = AnswerState.WRONG }
        open("practice_report_page", mapOf("questions" to questions,
            "resultInfo" to PracticeResultInfo(questions, params.categoryId, 60_000L, params.childId, params.sessionId!!)))
        await { server.store.mistakes.values.any { it.kidId == kid } }
    }

    /** Weak points plan from the kid's maths mistakes: create (shared plan create view), detail, adjust, stop. */
    @Test fun weakPointsPlanIsCreatedShownAdjustedAndStopped() {
        val kid = withKid()
        mathsMistakes(kid)
        open("parent_err_book_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.MATH, "planType" to ShareUiPlanCreatePlanType.Weak))
        val create = page<ErrAndWeaksPlanCreateViewModel>().controller
        await { create.isCurrentSelectionReady() && create.planBrief.practiceDays > 0 }   // knowledge groups, then the preview
        ui { create.nextStep() }
        assertEquals(ShareUiPlanCreateStep.Step2, create.currentStep)
        ui { create.nextStep() }
        advanceUntil { create.currentStep == ShareUiPlanCreateStep.Step3 }   // after the creating view's animation
        val plan = server.store.plans.values.single { it.kidId == kid }
        assertEquals(listOf(PlanType.WEAK.type, ShareUiPlanCreatePlanType.Weak.value), listOf(plan.planType, plan.planSubtype))
        assertEquals(server.store.mistakes.values.filter { it.kidId == kid }.map { it.item.pid }.toSet(), plan.pids.toSet())

        ui { create.onViewTaskClick() }
        await { route() == "parent_err_book_plan_detail_page" }
        val detail = page<ErrAndWeaksPlanDetailViewModel>()
        await { detail.detailJsonState.value.isNotEmpty() }
        saveScreen("parent_err_book_plan_detail_page-created")
        ui { detail.controller.onAdjustPlanClick() }
        await { route() == "parent_err_book_plan_modify_page" }
        val modify = page<ErrAndWeaksPlanModifyViewModel>().controller
        await { modify.isSubmitEnabled() }   // the adjust preview came back
        assertEquals(plan.body.get("dailyProblemCount").asString, modify.selectedDailyPracticeId)   // the plan's own count, not a default
        ui { modify.togglePracticeDateOption(modify.selectedPracticeDateIds.last()) }   // one practice day fewer
        await { modify.isSubmitEnabled() }
        ui { modify.onSubmitModifyClick() }
        await { !modify.isActionPending && plan.body.getAsJsonArray("practiceDays").size() == 6 }
        ui { modify.onStopPlanClick() }
        await { plan.status == PlanStatus.Delete.value }
    }

    /** The daily plan's save (maths: up to 100 a day) and pause reach the kid's stored daily settings. */
    @Test fun dailyPlanSavesAndPauses() {
        withKid()
        open("parent_plan_daily_page", mapOf("categoryType" to CategoryType.MATH))
        val daily = page<DailyPlanViewViewModel>()
        await { daily.practiceDays.size == 7 }
        ui { daily.toggleDay(7); daily.dailyProblemCount.intValue = 80; daily.onSaveClick() }
        val stored = { server.store.kids.values.single { it.id == Interfaces.userProvider.getKidList()!!.first().kidId }.regular[2]!! }
        await { !daily.submitting.value && stored().get("dailyProblemCount").asInt == 80 }
        assertEquals((1..6).toList(), stored().getAsJsonArray("practiceDays").map { it.asInt })
        ui { daily.pausePlan() }
        await { stored().get("planStatus").asInt == 0 }
    }

    /** The words page lists the book's chapter titles and lesson headers; a tap on a lesson header opens its words. */
    @Test fun wordsPageShowsChaptersAndLessonHeaders() {
        withKid()
        open("parent_plan_daily_words_manage_page", mapOf<String, Any?>())
        val words = page<ChineseDailyWordsManageViewModel>()
        await { words.displayItems.any { it.type == DiyWordItemType.LESSON } }
        val lesson = words.displayItems.first { it.type == DiyWordItemType.LESSON }
        compose.onNodeWithText(words.displayItems.first { it.type == DiyWordItemType.CHAPTER }.content!!).assertIsDisplayed()
        compose.onNodeWithText(lesson.content!!).performClick()
        await { !words.submitting.value && words.displayItems.any { it.type == DiyWordItemType.WORDS && it.wordsInfo?.unitId == lesson.unitId } }
        assertTrue(lesson.isExpand.value)
    }

    /** Custom Chinese words: added to a lesson, shown in its row, removed again. */
    @Test fun customWordsAreAddedAndRemoved() {
        val kid = withKid()
        pay(kid)   // custom words are for VIP kids
        open("parent_plan_daily_words_manage_page", mapOf<String, Any?>())
        val words = page<ChineseDailyWordsManageViewModel>()
        await { words.displayItems.any { it.type == DiyWordItemType.LESSON } }
        val lesson = words.displayItems.first { it.type == DiyWordItemType.LESSON }.unitId!!
        ui { words.toggleLessonExpand(lesson, true) }
        await { !words.submitting.value && words.expandedWordItems.containsKey(lesson) }
        ui { words.saveDiyWord(lesson, "春天 花朵") }
        await { !words.submitting.value && server.store.customWords.values.count { it.get("kidId").asString == kid } == 2 }
        val row = words.expandedWordItems[lesson]!!
        assertEquals(listOf("春天", "花朵"), row.phraseList.map { it.content })
        ui { words.removeDiyWord(lesson, row.phraseList.first().pid) }
        await { !words.submitting.value && server.store.customWords.values.filter { it.get("kidId").asString == kid }.map { it.get("content").asString } == listOf("花朵") }
    }
}
