/*
 * Exercises the app's user flows end to end in JVM tests: the start route, the guide, phone login,
 * the swipe slider, kid editing and removal, phone binding with its kid merge, the kid wizard, the
 * first-practice badge and the progress edit page. Each test builds its state with the shared
 * AppTest helpers, such as launching past the guide, signing in and drawing fresh phone numbers.
 * It then drives view models directly on the UI thread or taps composed nodes. Results are checked
 * both in the user provider and in the test server's store. Waits poll a condition instead of
 * sleeping, because service replies arrive on the main thread later. The two bind tests share
 * bindUpToTheMergeDialog, which adds a kid on the device while the user is signed out.
 */
package com.tortetra.biz.user

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.swipeRight
import com.tortetra.biz.user.ui.login.view.SwipeToVerifySlider
import org.robolectric.Robolectric
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.tortetra.biz.user.ui.login.vm.LoginViewModel
import com.tortetra.biz.user.ui.eidtprogress.vm.EditProgressVM
import com.drarevik.shm.parent.plan.create.vms.PlanCreateChooseViewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.navigation.ZNavigator
import androidx.lifecycle.ViewModelProvider
import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import androidx.compose.ui.test.onAllNodesWithText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.base.EditAvatarStatus
import com.tortetra.base.getAvatarEditStatus
import com.tortetra.base.setEditingText
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.base.model.practice.PracticeResultInfo
import kotlinx.coroutines.MainScope
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.await
import com.tortetra.shengma.launchPastGuide
import com.tortetra.shengma.nextPhone
import com.tortetra.shengma.signIn
import com.tortetra.shengma.signInWithKid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UserTest : AppTest() {
    /**
     * This is a getter, so each use reads the provider as it is at that moment rather than one
     * captured when the test instance was built.
     */
    private val users get() = Interfaces.getUserProvider()
    private val resources get() = ApplicationProvider.getApplicationContext<Context>().resources

    /** Runs one of the user service's suspending calls on the main thread, where its replies land. */
    private fun <T> call(block: suspend () -> T): T {
        // A fresh main-dispatcher scope runs the block; async keeps either its value or its
        // failure for getCompleted.
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        // getCompleted throws IllegalStateException until the job has finished, so the wait must
        // come first.
        await { job.isCompleted }
        // getCompleted is experimental, hence the opt-in; a failure thrown inside the block is
        // rethrown here.
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class) return job.getCompleted()
    }

    /**
     * With the guide passed and nobody signed in, the app starts on the kid info check page; once
     * a user with a kid is signed in and the app relaunched, it starts on home.
     */
    @Test fun startRouteFollowsGuideLoginAndKid() {
        launchPastGuide()
        assertEquals("child_info_check_page", route())
        // The app is closed before signing in, so the second launch starts over with the kid in
        // place.
        close()
        signInWithKid()
        launch()
        assertEquals("home", route())
    }

    @Test fun guideEndsOnTheKidInfoPage() {
        launch()
        // The guide pager is scrolled to index 2, its third page, where the button that ends the
        // guide sits.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        compose.waitForIdle()
        saveScreen("guide2")
        compose.onNodeWithText(com.tortetra.muhome.R.string.A1.getString2()).performClick()
        compose.waitForIdle()
        assertEquals("child_info_check_page", route())
        assertTrue(SharedPrefUtils.getBoolean("isGuideShown", false))
    }

    /**
     * Requests a code for a fresh phone and sends a code that differs from the issued one,
     * checking that the user stays signed out. It then sends the issued code and expects a sign-in
     * with that phone.
     */
    @Test fun loginTakesOnlyTheIssuedCode() {
        launchPastGuide()
        open("login_page")
        val phone = nextPhone()
        val vm = LoginViewModel(resources)
        compose.runOnUiThread {
            vm.phoneInput.value = TextFieldValue(phone); vm.agreementChecked.value = true
            vm.captchaVerifyParam.value = "test"; vm.validateInputs()
        }
        // The countdown starting is taken as the sign that a code was requested, so the server has
        // one to return.
        await { vm.countdownActive.value }
        val code = server.lastCodeFor(phone)!!
        // The wrong code is chosen to differ from the issued one: if the server issued 100000 the
        // test sends 100001, and otherwise it sends 100000.
        compose.runOnUiThread { vm.codeInput.value = TextFieldValue(if (code == "100000") "100001" else "100000"); vm.login() }
        // Loading going false means the rejected login has finished, so the signed-out check below
        // is not racing it.
        await { !vm.loading.value }
        assertFalse(users.isLogin())
        compose.runOnUiThread { vm.codeInput.value = TextFieldValue(code); vm.login() }
        await { users.isLogin() }
        assertEquals(phone, users.getUserInfo()?.mobileText)
        assertEquals("child_info_check_page", route())
    }

    /** The sign-in slider laid out again narrower (a rotation or a window resize) passes when dragged to its new far end. */
    @Test fun sliderPassesAtTheEndOfANarrowedTrack() {
        // The slider is first laid out 400 dp wide, then narrowed to 300 dp after that layout
        // settles.
        val width = mutableStateOf(400.dp)
        // Collects each value onVerified reports; exactly one true is expected.
        val verified = mutableListOf<Boolean>()
        // A bare ComponentActivity hosts only the slider, outside the app's navigation.
        val shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown.get().setContent { Box(Modifier.width(width.value)) { SwipeToVerifySlider(onVerified = { verified += it }) } }
        compose.waitForIdle()
        width.value = 300.dp
        compose.waitForIdle()
        // The drag starts at the thumb's centre and moves 400 dp right, past the end of the 300 dp
        // track, so it reaches the far end whatever the new width.
        compose.onNodeWithContentDescription("滑动验证滑块").performTouchInput { swipeRight(centerX, centerX + 400.dp.toPx()) }
        compose.waitForIdle()
        assertEquals(listOf(true), verified)
        // The activity is taken through pause, stop and destroy so it does not outlive the test.
        shown.pause().stop().destroy()
    }

    @Test fun userServiceEditsAndRemovesKids() {
        launchPastGuide()
        signInWithKid(nickname = "小明")
        signInWithKid(nickname = "小红")
        // The kid is picked by nickname because both signed-in kids are listed.
        val kid = users.getKidList()!!.first { it.nickname == "小明" }
        assertTrue(call { users.editChildInfo(mapOf("kidId" to kid.kidId, "nickname" to "大明")) })
        // The edit is checked in the server's store, not only through the true that the call
        // returns.
        assertEquals("大明", server.store.kids[kid.kidId]!!.nickname)
        assertTrue(call { users.deleteChild(kid) })
        // checkLogin runs after the delete, and the kid list read below is expected to reflect the
        // removal.
        assertTrue(call { users.checkLogin() })
        assertEquals(listOf("小红"), users.getKidList()!!.map { it.nickname })
        val red = users.getKidList()!!.single()
        // The remaining kid's id is set before the upload; the assertions then look for the new
        // avatar on that kid.
        setEditingText(red.kidId)
        // The payload holds the image as base64 plus avatar parts and a clothes colour.
        compose.runOnUiThread { users.uploadAvatar("""{"base64":"iVBORw0KGgo=","avatar":{"hair":"h2"},"clothesColor":"#ff0000"}""") }
        await { getAvatarEditStatus().value == EditAvatarStatus.SUCCESS }
        // The stored avatar URL is the same base64 prefixed as a PNG data URL: iVBORw0KGgo=
        // becomes data:image/png;base64,iVBORw0KGgo=.
        assertEquals("data:image/png;base64,iVBORw0KGgo=", users.getKidList()!!.single().avatarUrl)
        assertEquals("h2", server.store.kids[red.kidId]!!.avatar!!.get("hair").asString)
        compose.runOnUiThread { users.markGuideShown(GuideType.Plan) }
        await { !users.isGuideShown(GuideType.Plan) }
        SharedPrefUtils.commitBoolean("nav_guide_plan_shown", false)
        compose.runOnUiThread { users.fetchGuideStatus(true) }
        await { !users.isGuideShown(GuideType.Plan) }
        assertTrue(users.isGuideShown(GuideType.Daily))
    }

    /** Refreshing the kids takes the server's list as it is now; the kids and the page stay. */
    @Test fun refreshingTheKidsTakesTheServersList() {
        // Unlike the other tests, this one signs in with a kid before launching past the guide.
        signInWithKid(nickname = "小明")
        launchPastGuide()
        val kid = users.getCurrentChild()!!
        // The store is changed while holding its own lock, so the server does not see a half-made
        // change.
        synchronized(server.store) { server.store.kids[kid.kidId]!!.nickname = "大明" }
        // The call's result is ignored; only its effect on the kid list and the route is checked.
        call { users.refreshKids() }
        assertEquals(listOf("大明"), users.getKidList()?.map { it.nickname })
        assertEquals("home", route())
    }

    /** Adds [deviceKid] on the device while signed out, then binds [phone] on the bind page as the app opens it, up to the merge dialog. */
    private fun bindUpToTheMergeDialog(phone: String, deviceKid: String): LoginViewModel {
        compose.runOnUiThread { users.init() }
        val add = UserInfoCheckViewModel(resources, false)
        compose.runOnUiThread {
            add.nicknameInput.value = TextFieldValue(deviceKid); add.selectedIndex.intValue = 0; add.gradeSelection.intValue = 1
            // Submits a nickname, index 0 and grade 1; submitting going false ends the wait below.
            add.addChild()
        }
        await { !add.submitting.value }
        // The device kid must be added while the user is still signed out.
        assertFalse(users.isLogin())
        // login with isBind opens the login page itself, as the app does, instead of the test
        // navigating there.
        compose.runOnUiThread { users.login(isBind = true) }
        await { route() == "login_page" }
        // The view model comes from the login page's own entry under the key login, so the test
        // drives the same instance the screen shows.
        val vm = ViewModelProvider(ZNavigator.currentEntry!!)["login", LoginViewModel::class.java]
        compose.runOnUiThread {
            vm.phoneInput.value = TextFieldValue(phone); vm.captchaVerifyParam.value = "test"; vm.validateInputs()
        }
        await { vm.countdownActive.value }
        compose.runOnUiThread { vm.codeInput.value = TextFieldValue(server.lastCodeFor(phone)!!); vm.login() }
        // dialogReady marks that the merge dialog's items are filled; callers read mergeKidItems
        // from the returned view model.
        await { vm.dialogReady.value }
        return vm
    }

    /** A kid added on the device before sign-in joins the phone's kids when the phone is bound and the kids merged. */
    @Test fun bindingAPhoneMergesTheDeviceKids() {
        launchPastGuide()
        val phone = nextPhone()
        signInWithKid(phone, nickname = "甲")
        val vm = bindUpToTheMergeDialog(phone, "乙")
        // mapNotNull drops items without a kid, such as the header, leaving only the phone's kid
        // and not the device kid.
        assertEquals(listOf("甲"), vm.mergeKidItems.mapNotNull { it.kid?.nickname })
        // the merge dialog draws its header (the phone in full-width brackets, the phone's kid count) and the phone's kid
        val header = vm.mergeKidItems.first { it.itemType == 1 }.content!!
        assertEquals(com.tortetra.network.R.string.s.getString2("（${vm.pendingUser!!.mobileText}）", 1), header)
        await { compose.onAllNodesWithText(header).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("甲").assertExists()
        saveScreen("login_page_merge_kids")
        // The option labelled by string q is tapped before the merge is confirmed.
        compose.onNodeWithText(com.tortetra.network.R.string.q.getString2()).performClick()
        // the view's tap guard merges its texts: the button is found in the unmerged tree
        compose.onNodeWithText(Res.R.string.merge_confirm.getString2(), useUnmergedTree = true).performClick()
        await { users.isLogin() }
        // Both the phone's kid and the device kid are expected; a set is compared, so order does
        // not matter.
        assertEquals(setOf("甲", "乙"), users.getKidList()!!.map { it.nickname }.toSet())
        assertEquals(phone, users.getUserInfo()?.mobileText)
    }

    /** The kid info wizard's own controls: name, sex and area, grade, then a book of each subject, stored with the kid. */
    @Test fun kidWizardAddsTheKidAndItsSurvey() {
        signIn()
        launchPastGuide()
        assertEquals("child_info_check_page", route())
        val vm = ViewModelProvider(ZNavigator.currentEntry!!)["userInfoCheck", UserInfoCheckViewModel::class.java]
        // Nodes are looked up in the unmerged tree, because otherwise labels inside clickable
        // groups are merged into their parent.
        fun node(text: String) = compose.onNodeWithText(text, useUnmergedTree = true)
        fun tap(text: String) = node(text).performTouchInput { click() }
        // The Next button drops a tap within 800 ms of its last: it is tapped until the pager reaches the page.
        fun next(page: Int, text: String = getString2(Res.R.string.rf)) =
            await { vm.step.intValue == page || false.also { if (!vm.loadingState.value && !vm.submitting.value) tap(text) } }
        fun book(name: String) {   // the cover above the book's name
            await { compose.onAllNodesWithText(name, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            // performScrollTo brings the name on screen first, so the point 60 dp above it is also
            // within the view.
            node(name).performScrollTo().performTouchInput { click(Offset(centerX, -60.dp.toPx())) }
        }
        compose.onNode(hasSetTextAction()).performTextInput("小刚")
        tap(getString2(com.tortetra.biz.user.R.string.xf))
        // The area selectors show once the area list has loaded.
        await { compose.onAllNodesWithText(getString2(com.tortetra.base.R.string.select_province), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        node(getString2(com.tortetra.base.R.string.select_province)).performScrollTo()
        tap(getString2(com.tortetra.base.R.string.select_province)); tap("广东省")
        tap(getString2(com.tortetra.base.R.string.select_city)); tap("广州市")
        next(1)
        // The grade label is drawn one character per line, hence the newlines in the text the test
        // looks for.
        await { compose.onAllNodesWithText("二\n年\n级").fetchSemanticsNodes().isNotEmpty() }
        tap("二\n年\n级")
        next(2); book("语文二年级上册")
        next(3); book("英语二年级上册")
        next(4); book("数学二年级上册")
        val mine = { server.store.kids.values.filter { it.userId == users.getUserInfo()!!.userId } }
        // Taps the submit button until the server holds a kid for this user, tapping again only
        // while no submit is under way.
        await { mine().isNotEmpty() || false.also { if (!vm.submitting.value) tap(getString2(Res.R.string.yf)) } }
        await { !vm.submitting.value }
        val kid = mine().single()
        // Nickname, sex, grade and province code are compared in one list, so a mismatch shows all
        // four together.
        assertEquals(listOf("小刚", 2, 2, "440000"), listOf(kid.nickname, kid.sex, kid.grade, kid.provinceCode))
        // Map equality ignores order, so the subject keys need not follow the order in which the
        // book pages were visited.
        assertEquals(mapOf(1 to "cn-2-1", 2 to "ma-2-1", 3 to "en-2-1"), kid.textbook)
        // The new kid becomes the current child.
        assertEquals(kid.id, users.getCurrentChild()!!.kidId)
    }

    /** The first practice submitted brings a badge in the reply's extra: the pop-up shows it and opens the medal page. */
    @Test fun firstPracticeBadgePopsUpAndOpensTheMedals() {
        signInWithKid()
        launchPastGuide()
        val params = PracticeParams(CategoryType.MATH.value, users.getCurrentChild()!!.kidId, PracticeType.DAILY, "练习")
        compose.runOnUiThread { Interfaces.getPracticeProvider().startPractice(params, MainScope()) }
        await { route() == "practice_preview_page" }
        // After the wait, params carries a session id, and that id keys the question list.
        val questions = Interfaces.getPracticeProvider().getQuestions(params.sessionId!!)!!
        // Each question gets its own answers as the user's answers and is marked right, so the
        // report receives a fully answered set.
        questions.forEach { it.userAnswers = it.answers; it.answerState().value = AnswerState.RIGHT }
        // The report page is opened directly with the questions and a 60 000 ms result, skipping
        // the practice screens.
        open("practice_report_page", mapOf("questions" to questions,
            "resultInfo" to PracticeResultInfo(questions, params.categoryId, 60_000L, params.childId, params.sessionId!!)))
        await { compose.onAllNodesWithText("初次练习").fetchSemanticsNodes().isNotEmpty() }
        saveScreen("badge-dialog")
        compose.onNodeWithText(Res.R.string.badge_dialog_confirm.getString2(), useUnmergedTree = true).performClick()
        await { route() == "medal_page" }
        // The same badge text must show again on the medal page.
        await { compose.onAllNodesWithText("初次练习").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The edit page saves lessons and a maths point tapped on its maths tab; the page reopened shows them; a reset swaps the
     * book; the plan type choice has the maths progress.
     */
    @Test fun editProgressSavesAndResetsTheKidsTextbooks() {
        signInWithKid()
        launchPastGuide()
        val kidId = users.getCurrentChild()!!.kidId
        // Each call opens the page anew and returns the view model stored on the new entry under
        // edit_progress_page, once both the chapter list and the maths groups have loaded.
        fun page(): EditProgressVM {
            open("child_practice_info_edit_page", mapOf("kidId" to kidId, "grade" to 3))
            assertEquals("child_practice_info_edit_page", route())
            val vm = ViewModelProvider(ZNavigator.currentEntry!!)["edit_progress_page", EditProgressVM::class.java]
            await { vm.chineseChapters.isNotEmpty() && vm.mathGroups.isNotEmpty() }
            return vm
        }
        val vm = page()
        // Every lesson id from every Chinese chapter, with null ids dropped.
        val lessons = vm.chineseChapters.flatMap { it.value.orEmpty() }.mapNotNull { it.combineId }
        val point = vm.mathGroups.first().items.last()
        val code = point.zsdCode
        // The Chinese selection is set on the view model directly, while the maths point is tapped
        // on screen.
        compose.runOnUiThread { vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(lessons) }
        compose.onNodeWithText("pf").performClick()   // the maths tab
        await { compose.onAllNodesWithText("智能知识点拓展").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasClickAction() and hasAnySibling(hasText("智能知识点拓展")), useUnmergedTree = true).performClick()   // the points show
        await { compose.onAllNodesWithText(point.zsdName).fetchSemanticsNodes().isNotEmpty() }
        saveScreen("edit-progress-maths")
        compose.onNodeWithText(point.zsdName, useUnmergedTree = true).performClick()
        val kid = server.store.kids[kidId]!!
        assertEquals(null, kid.textbook[2])   // maths has no progress yet
        compose.onNodeWithText("tb", useUnmergedTree = true).performClick()   // save: the page goes back
        // The store's kid is read again on each poll, so the wait sees the save once it lands; the
        // route changing shows that the page went back.
        await { kid.lessons[1] == lessons && kid.mathKnowledge == listOf(code) && route() != "child_practice_info_edit_page" }
        val reopened = page()
        // The reopened page must load the saved lessons and the one maths point as its selection.
        await { reopened.selectedChineseIds.toList() == lessons && reopened.selectedMathIds.toList() == listOf(code) }
        saveScreen("edit-progress")
        compose.runOnUiThread {
            reopened.currentCategory = CategoryType.CHINESE
            reopened.selectedTextbookId.value = "cn-2-1"
            // Resets with false after choosing the Chinese category and book cn-2-1; the Chinese
            // lessons under key 1 are then expected to be gone.
            reopened.postResetProgress(false)
        }
        await { reopened.chineseTextbookId.value == "cn-2-1" }
        assertEquals(null, kid.lessons[1])
        open("parent_plan_create_choose_page", mapOf("kidId" to kidId))
        // The choose view model is found by its type among the entry's stored view models rather
        // than by a key.
        val choose = ZNavigator.currentEntry!!.viewModelStore.let { store -> store.keys().firstNotNullOf { store[it] as? PlanCreateChooseViewModel } }
        // Every maths item on the plan choice must report progress from the point saved earlier.
        await { choose.groups.any { it.key == "math" && it.items.all { item -> item.hasProgress == true } } }
    }

    /** System back on the edit page with an unsaved change asks to save it, as the page's own back icon does; confirming saves. */
    @Test fun systemBackOnEditedProgressAsksToSaveIt() {
        signInWithKid()
        launchPastGuide()
        val kidId = users.getCurrentChild()!!.kidId
        open("child_practice_info_edit_page", mapOf("kidId" to kidId, "grade" to 3))
        val vm = ViewModelProvider(ZNavigator.currentEntry!!)["edit_progress_page", EditProgressVM::class.java]
        await { vm.chineseChapters.isNotEmpty() && vm.mathGroups.isNotEmpty() }
        val lessons = vm.chineseChapters.flatMap { it.value.orEmpty() }.mapNotNull { it.combineId }
        compose.runOnUiThread { vm.selectedChineseIds.clear(); vm.selectedChineseIds.addAll(lessons) }
        // The resumed activity is taken from the lifecycle registry so the back press goes through
        // its dispatcher, as a system back would.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first() as ComponentActivity
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        // The save prompt is recognised by its text appearing, while the route is still the edit
        // page.
        await { compose.onAllNodesWithText(Res.R.string.Sg.getString2()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("child_practice_info_edit_page", route())
        compose.onNodeWithText(Res.R.string.confirm.getString2(), useUnmergedTree = true).performTouchInput { click() }
        val kid = server.store.kids[kidId]!!
        // Confirming saves the lessons to the store and leaves the edit page.
        await { kid.lessons[1] == lessons && route() != "child_practice_info_edit_page" }
    }

    /** Picking "merge" again after a kid was struck off the merge list keeps the other kids on it. */
    @Test fun pickingMergeAgainKeepsTheOtherKids() {
        launchPastGuide()
        val phone = nextPhone()
        // Three kids are signed in under one phone; a fourth, 丁, is then added on the device.
        listOf("甲", "乙", "丙").forEach { signInWithKid(phone, nickname = it) }
        val vm = bindUpToTheMergeDialog(phone, "丁")
        val merge = com.tortetra.network.R.string.q.getString2()
        await { compose.onAllNodesWithText(merge).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(merge).performClick()
        // 甲's delete icon (what its tap sets), then the dialog's confirm
        compose.runOnUiThread {
            // deletedKidIds holds the single id of the kid being struck off.
            vm.deletedKidIds = vm.mergeKidItems.first { it.kid?.nickname == "甲" }.kid!!.kidId
            vm.deleteDialogShown.value = true
        }
        compose.onNodeWithText(Res.R.string.delete_confirm.getString2(), useUnmergedTree = true).performTouchInput { click() }
        // The wait ends once 甲 is no longer shown.
        await { compose.onAllNodesWithText("甲").fetchSemanticsNodes().isEmpty() }
        // Picking merge a second time rebuilds the list; 乙 and 丙 must stay, 甲 must stay off, and
        // the device kid 丁 is not listed.
        compose.onNodeWithText(merge).performClick()
        compose.waitForIdle()
        assertEquals(setOf("乙", "丙"), vm.mergeKidItems.mapNotNull { it.kid?.nickname }.toSet())
        compose.onNodeWithText("乙").assertExists()
        compose.onNodeWithText("丙").assertExists()
    }
}
