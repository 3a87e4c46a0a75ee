/*
 * Drives the shared practice UI's controllers directly, with no screen, on the AppTest base. Each
 * controller is built with callbacks that append every outgoing request (and, where taken, every
 * event) to a list. A test reads a request's type and requestId back from that list and passes a
 * JSON reply to submitRequestResult under that requestId. It then checks the state the controller
 * derived. A reply can only be given once its request has been captured, so each step first looks
 * up the newest request of a type and answers that one.
 */
package com.tortetra.zalretia

import com.tortetra.shengma.AppTest
import com.tortetra.zalretia.errnotebook.ChineseDictationDisplayItem
import com.tortetra.zalretia.errnotebook.ChineseSimpleDisplayItem
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookController
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookDisplayGroupType
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookRequest
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookRequestType
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakController
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakDisplayGroupType as HT
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakEvent
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakEventType
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakFilterTab
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequest
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequestType as HR
import com.tortetra.zalretia.record.detail.PracticeRecordDetailChineseBaseItemUi
import com.tortetra.zalretia.record.detail.PracticeRecordDetailChinesePoetryItemUi
import com.tortetra.zalretia.record.detail.PracticeRecordDetailEnglishWordItemUi
import com.tortetra.zalretia.record.detail.PracticeRecordDetailSectionType as RT
import com.tortetra.zalretia.record.detail.ShareUiPracticeRecordDetailController
import com.tortetra.zalretia.record.detail.ShareUiPracticeRecordDetailRequest
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateController
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateEvent
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateEventType
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequest
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequestType as PR
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateStep
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyController
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyEvent
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyEventType
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyRequest
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyRequestType as MR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The grouping and parsing rules the shared practice UI's controllers apply to the replies their hosts submit. */
class ZalretiaControllersTest : AppTest() {

    /**
     * Builds a notebook controller whose today is fixed at 2026-12-16, so the month it asks for
     * and the date it auto-selects are known, and returns it with the list that collects its
     * requests.
     */
    private fun notebook(category: ShareUiErrNotebookCategory): Pair<ShareUiErrNotebookController, MutableList<ShareUiErrNotebookRequest>> {
        val sent = mutableListOf<ShareUiErrNotebookRequest>()
        return ShareUiErrNotebookController(category, "2026-12-16", onRequest = { sent += it }) to sent
    }

    /**
     * Newest captured request of the given type; the stdlib last with a predicate throws
     * NoSuchElementException when none was sent, which fails the test at the step that expected
     * the request.
     */
    private fun MutableList<ShareUiErrNotebookRequest>.last(type: ShareUiErrNotebookRequestType) = last { it.type == type }

    /** A month with a mistake today selects today, asks its textbooks, then its mistakes; Chinese groups split by code/subtype. */
    @Test fun errNotebookAutoSelectsTodayAndGroupsChineseMistakes() {
        val (c, sent) = notebook(ShareUiErrNotebookCategory.Chinese)
        val cal = sent.last(ShareUiErrNotebookRequestType.CalendarDates)
        // The calendar request is sent on construction, for the month of the fixed today:
        // 2026-12-16 gives year 2026, month 12.
        assertEquals(2026 to 12, cal.year to cal.month)
        c.submitRequestResult(cal.type, cal.requestId, """{"code":200,"data":{"mistakeDates":["2026-12-16"]}}""", true)
        // The reply's mistakeDates contain today, so today becomes the selection without a
        // selectDate call, and this is what sends the textbook request below.
        assertEquals("2026-12-16", c.selectedDate)
        val tb = sent.last(ShareUiErrNotebookRequestType.TextbookOptions)
        // bare list (no envelope); a blank label is skipped, a duplicate id is kept once
        c.submitRequestResult(tb.type, tb.requestId, """[
            {"textbookId":"T1","label":"语文一上","lessonList":[{"unitId":3,"lessonId":7,"courseName":"第1课"}]},
            {"textbookId":"T2","label":" ","lessonList":[]},
            {"textbookId":"T1","label":"again","lessonList":[]}]""", true)
        // Of the three entries, T2 is dropped for its blank label and the second T1 for its
        // repeated id, leaving the first T1 label alone.
        assertEquals(listOf("语文一上"), c.textbookOptions.map { it.label })
        val daily = sent.last(ShareUiErrNotebookRequestType.DailyMistakes)
        // The daily request takes the first textbook and its first lesson: lessonId 7 and unitId 3
        // come from T1's only lessonList entry.
        assertEquals(listOf("2026-12-16", "T1", 7, 3), listOf(daily.date, daily.textbookId, daily.lessonId, daily.unitId))
        c.submitRequestResult(daily.type, daily.requestId, """{"success":true,"code":200,"data":{"knowledgeGroupList":[
            {"groupCode":"CN_BASIC_GROUP","subGroups":[
                {"subType":"CN_STROKE","mistakeCount":1,"mistakes":[{"problemContent":"火"}]},
                {"subType":"CN_OTHER","mistakeCount":1,"mistakes":[{"problemContent":"x"}]}]},
            {"groupCode":"CN_POETRY_GROUP","mistakeCount":2,"mistakes":[
                {"problemContent":"静夜思","ptype":122,"pType":121},{"problemContent":"春晓","pType":121}]},
            {"groupCode":"CN_DICTATION_GROUP","mistakeCount":1,"mistakes":[{"problemContent":"大小山","charStatus":" 1, 0,x,1"}]},
            {"groupCode":"UNKNOWN","mistakes":[{"problemContent":"y"}]},
            {"groupCode":"CN_PINYIN_GROUP","subGroups":[{"subTypeName":"声母","mistakes":[]}]}]}}""", true)
        // CN_BASIC_GROUP yields only its CN_STROKE subgroup; CN_OTHER, the UNKNOWN code and the
        // pinyin group with an empty mistakes list produce no group.
        assertEquals(listOf(ShareUiErrNotebookDisplayGroupType.ChineseStroke, ShareUiErrNotebookDisplayGroupType.ChinesePoetry,
            ShareUiErrNotebookDisplayGroupType.ChineseDictation), c.displayGroups.map { it.type })
        // The first poem carries both ptype 122 and pType 121 and is tagged differently from the
        // second, which has only pType 121; so for that item the lowercase key decides.
        assertEquals(listOf("错句", "作者朝代错"), c.displayGroups[1].items.map { (it as ChineseSimpleDisplayItem).tag })
        // charStatus " 1, 0,x,1" gives 1, 0, 0: spaces are ignored, "x" reads as 0, and the fourth
        // value goes because the content has three characters.
        assertEquals(listOf(1, 0, 0), (c.displayGroups[2].items.single() as ChineseDictationDisplayItem).charStatuses)
    }

    /** Maths folds subgroups into sections of one group (empty sections dropped, count from the rows when absent);
     *  English puts curriculum textbooks first and strips the "null" prefix of the others. */
    @Test fun errNotebookMathSectionsAndEnglishTextbookOrder() {
        val (m, ms) = notebook(ShareUiErrNotebookCategory.Math)
        m.selectDate("2026-12-15")
        val tb = ms.last(ShareUiErrNotebookRequestType.TextbookOptions)
        m.submitRequestResult(tb.type, tb.requestId, """{"data":[{"textbookId":"M1","label":"数学","lessonList":[
            {"unitId":1,"lessonId":2,"courseName":"第一单元"},{"unitId":0,"lessonId":9,"courseName":" 全部 "}]}]}""", true)
        // Of the two lessons only the one with unitId 0 is offered, and its label keeps the
        // surrounding spaces, hence the trim here.
        assertEquals(listOf("全部"), m.lessonOptions.map { it.label.trim() })
        val d = ms.last(ShareUiErrNotebookRequestType.DailyMistakes)
        // The daily request uses lessonId 9, the lesson of that single offered option, not
        // lessonId 2 of the first entry.
        assertEquals(9, d.lessonId)
        // This reply has no envelope: knowledgeGroupList sits at the top level and is still read.
        m.submitRequestResult(d.type, d.requestId, """{"knowledgeGroupList":[{"groupName":"加法","subGroups":[
            {"subTypeName":"进位","mistakes":[{"problemContent":"8+5","answers":["13"],"kidAnswer":["12"]},{"content":"9+9"}]},
            {"subTypeName":"空","mistakes":[]}]}]}""", true)
        val g = m.displayGroups.single()
        // No mistakeCount is given, so the count 2 is the number of rows under 进位; 空 adds none.
        assertEquals(ShareUiErrNotebookDisplayGroupType.Math to 2, g.type to g.count)
        // Items are sections, not rows: 进位 is the one section, since 空 has no mistakes.
        assertEquals(1, g.items.size)

        val (e, es) = notebook(ShareUiErrNotebookCategory.English)
        e.selectDate("2026-12-15")
        val etb = es.last(ShareUiErrNotebookRequestType.TextbookOptions)
        e.submitRequestResult(etb.type, etb.requestId, """[
            {"textbookId":"E0","label":"","textbookName":"null上 (新概念)","lessonList":[{"unitId":1,"lessonId":5,"courseName":"L1"}]},
            {"textbookId":"E1","label":"三年级上","grade":3,"lessonList":[{"unitId":1,"lessonId":5,"courseName":"U1"}]}]""", true)
        // E1, which carries a grade, comes first; E0 has an empty label, and its textbookName
        // "null上 (新概念)" gives the label 新概念.
        assertEquals(listOf("三年级上", "新概念"), e.textbookOptions.map { it.label })
        // English asks its daily mistakes with lessonId 0, although both textbooks list lessonId
        // 5.
        assertEquals(0, es.last(ShareUiErrNotebookRequestType.DailyMistakes).lessonId)
    }

    /** An envelope with a failing code is no data: the selection rolls back; a failed current month raises the error flag. */
    @Test fun errNotebookFailedRepliesRollBackAndFlag() {
        val (c, sent) = notebook(ShareUiErrNotebookCategory.Chinese)
        val cal = sent.last(ShareUiErrNotebookRequestType.CalendarDates)
        // The calendar request is captured before selectDate so that it can still be answered
        // after the selection fails.
        c.selectDate("2026-12-10")
        val tb = sent.last(ShareUiErrNotebookRequestType.TextbookOptions)
        c.submitRequestResult(tb.type, tb.requestId, """{"code":500,"msg":"boom","data":null}""", true)
        // The failing envelope rolls the selection back to the empty string, because no date was
        // selected before 2026-12-10.
        assertEquals("", c.selectedDate)
        // A failed textbook reply alone does not raise the flag.
        assertFalse(c.isLoadingDataFailed)
        c.submitRequestResult(cal.type, cal.requestId, "not json", true)
        // A calendar reply that is not JSON at all, for the current month, raises the flag.
        assertTrue(c.isLoadingDataFailed)
    }

    /**
     * Wraps one high-rate controller, built with the host's category and textbook id, together
     * with the requests and events it emits.
     */
    private class HighRate(category: ShareUiErrNotebookCategory, textbookId: String = "") {
        val sent = mutableListOf<ShareUiHighRateErrAndWeakRequest>()
        val events = mutableListOf<ShareUiHighRateErrAndWeakEvent>()
        val c = ShareUiHighRateErrAndWeakController(category, null, null, textbookId, { sent += it }, { events += it })
        /**
         * Answers the newest request of the given type under its requestId; success defaults to
         * true, so a failure must be in the JSON itself.
         */
        fun reply(type: HR, json: String, success: Boolean = true) = sent.last { it.type == type }.let { c.submitRequestResult(type, it.requestId, json, success) }
    }

    /** Maths high-rate: the host's textbook is preselected, subgroup counts fall back to their mistakes, empty sections
     *  go; a failed reply to a tab switch puts the tab back. */
    @Test fun highRateMathCountsAndTabRollback() {
        val h = HighRate(ShareUiErrNotebookCategory.Math, textbookId = "T2")
        h.reply(HR.TextbookOptions, """{"code":200,"data":[{"label":"A","textbookId":"T1"},{"label":"B","textbookId":"T2"}]}""")
        // The host passed T2, the second entry in the reply, and the test expects the selected key
        // 2.
        assertEquals(2, h.c.selectedTextbookKey())
        assertEquals("T2", h.sent.last { it.type == HR.DailyMistakes }.textbookId)
        assertTrue(h.sent.any { it.type == HR.TopKnowledgePoints })
        h.reply(HR.DailyMistakes, """{"knowledgeGroupList":[{"groupName":"加法","subGroups":[
            {"subTypeName":"进位","mistakeCount":4,"mistakes":[{"problemContent":"8+5"}]},
            {"subTypeName":"退位","mistakes":[{"content":"1"},{"content":"2"},{"content":"3"}]},
            {"subTypeName":"空","mistakeCount":2,"mistakes":[]}]}]}""")
        // 9 = 4 from 进位's mistakeCount (it has only one row) + 3 rows of 退位, which has no count +
        // 2 from 空, whose count is still summed although its section is dropped.
        assertEquals(9, h.c.mathTypicalMistakeCount())
        // 空 has no rows, so only 进位 and 退位 become subsections.
        assertEquals(listOf("进位", "退位"), h.c.mathMainSections.single().subSections.map { it.title })
        assertTrue(h.sent.any { it.type == HR.LessonDistribution })

        h.c.onFilterTabSelected(ShareUiHighRateErrAndWeakFilterTab.Weak)
        h.reply(HR.MasteryWeakList, """{"success":false,"code":500,"msg":"x"}""")
        // The Weak tab's failed reply puts HighRateErr back as the selected tab, while the failure
        // itself stays visible through isFilterRequestFailed.
        assertEquals(ShareUiHighRateErrAndWeakFilterTab.HighRateErr, h.c.selectedFilterTab)
        assertTrue(h.c.isFilterRequestFailed)
    }

    /** Chinese: the basic group splits by subtype (a placeholder when none is known), unknown codes show as words;
     *  weak groups of unknown code are generic, items with neither content nor description are dropped. */
    @Test fun highRateChineseGroupsAndWeakList() {
        val h = HighRate(ShareUiErrNotebookCategory.Chinese)
        h.reply(HR.TextbookOptions, """[{"label":"语文","textbookId":"C1"}]""")
        h.reply(HR.DailyMistakes, """{"code":200,"data":{"knowledgeGroupList":[
            {"groupCode":"CN_BASIC_GROUP","mistakeCount":5,"subGroups":[{"subType":"CN_X"}]},
            {"groupCode":"CN_POETRY_GROUP","mistakes":[{"problemContent":"静夜思","pType":122}]},
            {"groupCode":"ZZ","groupName":"其他","mistakes":[{"problemContent":"w"}]}]}}""")
        // CN_BASIC_GROUP with a subtype it does not know becomes one ChineseRadical group titled
        // 基础知识; the unknown code ZZ keeps its groupName 其他 under the EnglishWord type.
        assertEquals(listOf(HT.ChineseRadical to "基础知识", HT.ChinesePoetry to "古诗", HT.EnglishWord to "其他"),
            h.c.displayGroups.map { it.type to it.title })
        // No subgroup has rows, so the group's count is its own mistakeCount 5.
        assertEquals(5, h.c.displayGroups[0].count)

        h.c.onFilterTabSelected(ShareUiHighRateErrAndWeakFilterTab.Weak)
        h.reply(HR.MasteryWeakList, """{"data":{"totalCount":-3,"groups":[
            {"groupCode":"XYZ","groupName":"杂","items":[{"content":"a"},{"content":"","description":""}]},
            {"groupCode":"CN_POETRY_GROUP","items":[{"content":" "}]}]}}""")
        // XYZ keeps "a" and drops the item whose content and description are both empty, giving
        // count 1; the poetry group's only content is blank, so the whole group goes.
        assertEquals(listOf(HT.GenericWeak to 1), h.c.displayGroups.map { it.type to it.count })
        // A negative totalCount of -3 is reported as 0.
        assertEquals(0, h.c.weakTotalCount())
    }

    /** The bottom action waits for the current plan: an existing plan gives its id and subtype, one without id a toast. */
    @Test fun highRateBottomActionWaitsForCurrentPlan() {
        val h = HighRate(ShareUiErrNotebookCategory.English)
        h.c.onBottomActionClick()
        // The click sends exactly one CurrentWeakPlan request and no event until that request is
        // answered.
        assertEquals(1, h.sent.count { it.type == HR.CurrentWeakPlan })
        h.reply(HR.CurrentWeakPlan, """{"code":200,"data":{"exists":true,"planId":"P9","planSubType":3}}""")
        // A single event arrives, and only after the reply, with planId P9 and planSubType 3 taken
        // from the data.
        assertEquals(ShareUiHighRateErrAndWeakEventType.BottomAction, h.events.single().type)
        assertEquals("P9" to 3, h.events.single().planId to h.events.single().planSubType)

        val bad = HighRate(ShareUiErrNotebookCategory.English)
        bad.c.onBottomActionClick()
        // This reply has no planId and spells the key planSubtype, so the click ends in a toast
        // instead of the bottom action.
        bad.reply(HR.CurrentWeakPlan, """{"exists":true,"planSubtype":2}""")
        assertEquals(ShareUiHighRateErrAndWeakEventType.ShowToast, bad.events.single().type)
    }

    /**
     * Builds a record-detail controller for the given subject on fixed kid and record arguments,
     * collecting the requests it sends.
     */
    private fun recordDetail(subject: Int): Pair<ShareUiPracticeRecordDetailController, MutableList<ShareUiPracticeRecordDetailRequest>> {
        val sent = mutableListOf<ShareUiPracticeRecordDetailRequest>()
        return ShareUiPracticeRecordDetailController("kid1", subject, "s1", "练习详情", null, null, { sent += it }, null) to sent
    }

    /** A record's groups become sections: nameless groups and groups with nothing to show go, counts are derived,
     *  the session item wins over the item's own text, basic items take their subgroup's type, poetry tags need status 2. */
    @Test fun recordDetailGroupsBySection() {
        val (c, sent) = recordDetail(subject = 1)
        // Construction sends exactly one request, the initial load; single() fails if there is
        // none or there are more.
        val r = sent.single()
        c.submitRequestResult(r.type, r.requestId, """{"code":200,"data":{"totalCount":-1,"wrongCount":2,"knowledgeGroupList":[
            {"groupCode":"EN_WORD_GROUP","groupName":" ","mistakes":[{"problemContent":"x"}]},
            {"groupCode":"EN_WORD_GROUP","groupName":"词义","groupId":7,"totalCount":10,"mistakeCount":3,"mistakes":[
                {"problemContent":"old","sessionItem":"{\"target\":\"apple\",\"translation\":\"苹果\",\"ptype\":31}","status":2},
                {"problemContent":""}]},
            {"groupCode":"CN_BASIC_GROUP","groupName":"基础","mistakeCount":3,"correctCount":7,"subGroups":[
                {"subType":"CN_RADICAL","mistakes":[{"problemContent":"河"},{"problemContent":"火","pType":141}]}]},
            {"groupCode":"CN_POETRY_GROUP","groupName":"古诗","mistakes":[
                {"ptype":122,"status":2,"displayText":"{\"poetry_name\":\"静夜思\",\"dynasty\":\"唐\",\"author\":\"李白\",\"content\":\"床前明月光/，/疑是地上霜/。/\"}"},
                {"problemContent":"春晓","ptype":121,"status":1}]},
            {"groupCode":"EN_GRAMMAR_GROUP","groupName":"语法","subGroups":[{"subTypeName":"时态","mistakes":[{"answers":["a"]}]}]}]}}""", true)
        // totalCount -1 is shown as 0.
        assertEquals(0, c.summary!!.totalCount)
        assertEquals(listOf(RT.EnglishTranslate, RT.ChineseBase, RT.ChinesePoetry), c.displaySections.map { it.type })
        val words = c.displaySections[0]
        // The key joins groupCode and groupId; correctCount 7 = totalCount 10 − mistakeCount 3.
        // The first EN_WORD_GROUP, with blank name " ", is gone.
        assertEquals(listOf("EN_WORD_GROUP_7", 7, 10), listOf(words.key, words.correctCount, words.totalCount))
        val apple = words.items.single() as PracticeRecordDetailEnglishWordItemUi
        // The sessionItem JSON replaces the row's problemContent "old"; the row with empty
        // problemContent is dropped, leaving one word.
        assertEquals(listOf("apple", "苹果", 31), listOf(apple.word, apple.translation, apple.ptype))
        assertEquals(10, c.displaySections[1].totalCount)
        // totalCount 10 = mistakeCount 3 + correctCount 7. 河 takes its subgroup's label 部首, while
        // 火, carrying its own pType, gets 笔画.
        assertEquals(listOf("部首", "笔画"), c.displaySections[1].items.map { (it as PracticeRecordDetailChineseBaseItemUi).typeLabel })
        val poems = c.displaySections[2].items.map { it as PracticeRecordDetailChinesePoetryItemUi }
        assertEquals(listOf("静夜思", "春晓"), poems.map { it.title })
        // The poem comes from displayText: authorLine joins dynasty and author with "·", and
        // content is split at "/", each punctuation piece joining the line before it.
        assertEquals(listOf("唐·李白", listOf("床前明月光，", "疑是地上霜。")), listOf(poems[0].authorLine, poems[0].lines))
        // The ptype 122 row with status 2 gets 错句; the status 1 row gets no tag. The grammar group
        // above shows nothing, since its only row has answers but no text.
        assertEquals(listOf("错句", ""), poems.map { it.tag })
    }

    /** Maths merges all groups into one section whose total is never below its items; a failed refresh keeps it shown. */
    @Test fun recordDetailMathMergesAndFailedRefreshKeepsContent() {
        val (c, sent) = recordDetail(subject = 2)
        c.submitRequestResult(sent.last().type, sent.last().requestId, """{"totalCount":1,"knowledgeGroupList":[
            {"mistakes":[{"displayText":"1+1","status":2}]},
            {"subGroups":[{"mistakes":[{"problemContent":"2+2","status":1},{"content":"3+3","status":2},{}]}]}]}""", true)
        val math = c.displaySections.single()
        // The {} row is dropped, leaving three; the reply's totalCount 1 is raised to 3, the item
        // count. Of the kept rows one has status 1 and two have status 2, and correctCount is 1.
        assertEquals(listOf(RT.Math, 3, 3, 1), listOf(math.type, math.items.size, math.totalCount, math.correctCount))
        // refresh sends a new request, so sent.last() below is the refresh, not the initial load.
        c.refresh()
        c.submitRequestResult(sent.last().type, sent.last().requestId, """{"success":false}""", true)
        // A failed refresh after a successful load does not count as a failed initial load, and
        // the shown section stays.
        assertFalse(c.isInitialLoadFailed)
        assertEquals(1, c.displaySections.size)
    }

    /** Maths high-rate plan: counts come from the filter counts (error rates fall back to them), Next waits for a
     *  positive count, a brief for another daily count is asked again, the plan's payload and id round-trip.
     *  Replies carry the server's whole envelope (serverDate included). */
    @Test fun planCreateMathHighRateFlow() {
        val sent = mutableListOf<ShareUiPlanCreateRequest>()
        val events = mutableListOf<ShareUiPlanCreateEvent>()
        val c = ShareUiPlanCreateController(ShareUiErrNotebookCategory.Math, ShareUiPlanCreatePlanType.HighRateErr, null, { sent += it }, { events += it })
        fun reply(type: PR, data: String) = sent.last { it.type == type }.let {
            c.submitRequestResult(type, it.requestId, """{"code":200,"success":true,"msg":"success","data":$data,"serverDate":"2026-12-16"}""", true)
        }
        c.requestInitialData()
        // Only the first step's options are asked at start; the preview waits for them.
        assertEquals(listOf(PR.Step1WrongCountOptions), sent.map { it.type })
        reply(PR.Step1WrongCountOptions, """{"filterCounts":[{"filterType":2,"filterName":"","count":0,"kpCodeList":["k1"]},
            {"count":3},{"filterType":3,"filterName":"≥50%","count":29,"kpCodeList":["k1","k1","k2"]}]}""")
        // filterType 2 with an empty filterName is named by its id "2"; the entry with no
        // filterType is dropped.
        assertEquals(listOf("2" to "2", "3" to "≥50%"), c.errorRateGroup.options.orEmpty().map { it.id to it.name })
        reply(PR.Step2Preview, """{"dailyOptions":[10,20,30],"brief":{"dailyProblemCount":20}}""")
        c.nextStep()
        // The option preselected at first has count 0, so Next shows this toast and the step stays
        // Step1.
        assertEquals(ShareUiPlanCreateEventType.ShowToast to "错题数量为0", events.last().type to events.last().payloadJson)
        assertEquals(ShareUiPlanCreateStep.Step1, c.currentStep)

        c.selectErrorRateOption("3")
        reply(PR.Step2Preview, """{"dailyOptions":[10,20,30],"brief":{"dailyProblemCount":25,"practiceDayCount":4}}""")
        // The brief reports 25 per day, which is not the selected 20, and the selection stays at
        // 20.
        assertEquals("20", c.selectedDailyPracticeKey)
        // Three previews were sent: after the first-step reply, after selecting option 3, and
        // again after the brief for 25, asking for 20.
        assertEquals(3, sent.count { it.type == PR.Step2Preview })
        reply(PR.Step2Preview, """{"dailyOptions":[10,20,30],"brief":{"dailyProblemCount":20,"practiceDayCount":3}}""")
        assertEquals(3, c.planBrief.practiceDays)
        c.nextStep()
        c.nextStep()
        val create = sent.last()
        assertEquals(PR.CreatePlan, create.type)
        // kpCodeList k1, k1, k2 from option 3 is sent without the repeat; errorFilter 3 is the
        // selected option's filterType.
        assertTrue(create.payloadJson, create.payloadJson.contains(""""kpCodeList":["k1","k2"],"mistakeRange":1,"errorFilter":3,"dailyProblemCount":20"""))
        reply(PR.CreatePlan, "\"P77\"")
        // The data string "P77" is taken as the new plan's id and moves the flow to Step3; the
        // next click sends it back as the event payload.
        assertEquals(ShareUiPlanCreateStep.Step3, c.currentStep)
        c.onViewTaskClick()
        assertEquals("P77", events.last().payloadJson)
    }

    /** Chinese weak plan: a textbook list that marks the current textbook selects it, and its knowledge options are
     *  asked again for it; the all-textbook reply asked before is stale, so the preview carries only its codes. */
    @Test fun planCreateMarkedTextbookAsksItsKnowledgeOptions() {
        val sent = mutableListOf<ShareUiPlanCreateRequest>()
        val c = ShareUiPlanCreateController(ShareUiErrNotebookCategory.Chinese, ShareUiPlanCreatePlanType.Weak, null, { sent += it }, null)
        fun reply(it: ShareUiPlanCreateRequest, data: String) = c.submitRequestResult(it.type, it.requestId, """{"code":200,"data":$data}""", true)
        c.requestInitialData()
        // The knowledge-options request sent at start, before any textbook is chosen, is kept so
        // that it can be answered late.
        val allBooks = sent.last { it.type == PR.Step1KnowledgeOptions }
        reply(sent.last { it.type == PR.TextbookOptions }, """[{"grade":1,"label":"一上","textbookId":"B1"},{"grade":1,"label":"一下","textbookId":"B2","currentTextbook":true}]""")
        // This answer comes after the textbook reply has already asked again for B2, so it is
        // stale and its K1 must not reach the preview.
        reply(allBooks, """{"knowledgePointList":[{"groupCode":"K1","kpCodeList":["K1"]},{"groupCode":"K2","kpCodeList":["K2"]}]}""")
        val marked = sent.last { it.type == PR.Step1KnowledgeOptions }
        // currentTextbook marks B2, so a new knowledge-options request names B2 although B1 comes
        // first.
        assertTrue(marked.payloadJson, marked.payloadJson.contains(""""textbookId":"B2""""))
        reply(marked, """{"knowledgePointList":[{"groupCode":"K2","kpCodeList":["K2"]}]}""")
        val preview = sent.last { it.type == PR.Step2Preview }
        // The preview is asked with B2 and only the fresh reply's K2.
        assertTrue(preview.payloadJson, preview.payloadJson.contains(""""textbookId":"B2","kpCodeList":["K2"],"""))
        reply(preview, """{"dailyOptions":[10,20],"brief":{"dailyProblemCount":20,"practiceDayCount":2}}""")
        assertTrue(c.isCurrentSelectionReady())
    }

    /** Plan modify from the host's detail: fixed daily count, known practice days, brief from sessions and time per
     *  question; a preview without finish date fails and blocks submit; the update payload; a refused update toasts
     *  the server's message; a completed plan cannot be adjusted or stopped. */
    @Test fun planModifyFromDetailPreviewAndSubmit() {
        val sent = mutableListOf<ShareUiErrAndWeaksPlanModifyRequest>()
        val events = mutableListOf<ShareUiErrAndWeaksPlanModifyEvent>()
        val detail = """{"planId":"P1","planType":2,"planStatus":1,"dailyProblemCount":30,"selectedPracticeDays":[1,3,9],
            "totalSessions":10,"completedSessions":4,"estimatedTimePerQuestion":30,"estimatedDailyMinutes":99}"""
        val c = ShareUiErrAndWeaksPlanModifyController(ShareUiErrNotebookCategory.Chinese, "P1", detail, null, { sent += it }, { events += it })
        fun reply(type: MR, json: String) = c.submitRequestResult(type, sent.last { it.type == type }.requestId, json, true)
        // selectedPracticeDays 1, 3 and 9 give mon and wed; 9 has no day id and is dropped.
        assertEquals(listOf("mon", "wed"), c.selectedPracticeDateIds.toList())
        // practiceDays 6 = totalSessions 10 − completedSessions 4; minutes 15 = 30 questions × 30
        // seconds each / 60, while the detail's estimatedDailyMinutes 99 is not used.
        assertEquals(listOf("30", 6, 15), listOf(c.planBrief.dailyQuestionCountText, c.planBrief.practiceDays, c.planBrief.estimatedDailyMinutes))
        // Building from the detail sends only a preview request.
        assertEquals(listOf(MR.Preview), sent.map { it.type })
        reply(MR.Preview, """{"code":200,"data":{"brief":{"practiceDayCount":5,"dailyProblemCount":30,"estimatedDailyMinutes":15}}}""")
        // The preview brief has no estimatedFinishDate, so it counts as failed although code is
        // 200.
        assertTrue(c.isPreviewFailed)
        assertFalse(c.isSubmitEnabled())
        // The retry sends a new preview request, and the reply below answers that one.
        c.retryCurrentRequest()
        reply(MR.Preview, """{"code":200,"data":{"brief":{"practiceDayCount":5,"dailyProblemCount":30,"estimatedDailyMinutes":15,"estimatedFinishDate":"2027-01-08"}}}""")
        assertTrue(c.isSubmitEnabled())
        c.onSubmitModifyClick()
        // The update sends the kept days 1 and 3; the dropped 9 is not sent.
        assertEquals("""{"kidId":"kid","planId":"P1","planType":2,"practiceDays":[1,3]}""", sent.last { it.type == MR.Update }.payloadJson)
        reply(MR.Update, """{"code":500,"msg":"计划已结束","data":null}""")
        // The refused update's msg becomes the toast text.
        assertEquals(ShareUiErrAndWeaksPlanModifyEventType.ShowToast to "计划已结束", events.last().type to events.last().payloadJson)

        val doneSent = mutableListOf<ShareUiErrAndWeaksPlanModifyRequest>()
        val done = ShareUiErrAndWeaksPlanModifyController(ShareUiErrNotebookCategory.Chinese, "P2", """{"planId":"P2","planStatus":2}""", null, { doneSent += it }, null)
        // For a detail with planStatus 2, stopping sends no request at all.
        done.onStopPlanClick()
        assertEquals(emptyList<MR>(), doneSent.map { it.type })
    }
}
