// Stand-in for the app's server: daily (regular) plans and the v2 plans (review, mistakes, weak
// points, exam vocabulary), stored per kid and computed from the mistakes and the seed.
package stubs.server

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Plan type numbers as the app's PlanType gives them (a mistakes plan's subtype: 1 frequent mistakes, 2 weak
// points, as ShareUiPlanCreatePlanType).
const val PLAN_DAILY = 0
const val PLAN_REVIEW = 1
const val PLAN_WEAK = 2
const val PLAN_KET = 4
const val PLAN_PET = 5
// A plan's status as the app's PlanStatus gives it.
const val PLAN_RUNNING = 1
const val PLAN_PAUSED = 0
const val PLAN_DONE = 2
const val PLAN_STOPPED = -2

fun Store.planDone(p: Plan): Set<String> =
    sessions.values.filter { it.planId == p.id }.flatMap { s -> s.results.filter { it.value == 1 }.keys }.toSet()

fun Store.planProgress(p: Plan) = "${planDone(p).intersect(p.pids.toSet()).size}/${p.pids.size}"

// A Chinese word setting (settingType): 1 characters and phrases, 2 phrases and the kid's own, 3 the lessons' phrases.
fun Item.fits(settingType: Int) = subject != 1 || settingType !in 2..3 || kind == "words"

fun planDaily(p: Plan) = p.body.i("dailyProblemCount").takeIf { it > 0 } ?: (p.intensity * 5).coerceAtMost(p.pids.size.coerceAtLeast(1))   // a learning plan keeps its own count

/** The daily count that finishes the plan's open items by its end date, and the days it runs late at its own count. */
fun Store.catchUp(p: Plan): Pair<Int, Int> {
    val left = p.pids.size - planDone(p).intersect(p.pids.toSet()).size
    val days = (ChronoUnit.DAYS.between(today(), p.end).toInt() + 1).coerceAtLeast(1)
    return maxOf(planDaily(p), (left + days - 1) / days) to ((left + planDaily(p) - 1) / planDaily(p) - days).coerceAtLeast(0)
}

fun planName(subject: Int, type: Int, subtype: Int) = when (type) {
    PLAN_WEAK -> "${SUBJECT_NAMES[subject]}${mapOf(1 to "高频错题", 2 to "薄弱点")[subtype]}计划"
    in PLAN_KET..PLAN_PET -> "${if (type == PLAN_KET) "KET" else "PET"}${if (subtype == 1) "词汇学习" else "考前复习"}计划"
    else -> "${SUBJECT_NAMES[subject]}复习计划"
}

private fun Store.planItems(kid: Kid, subject: Int, planType: Int, body: JsonObject): List<Item> {
    // unit ids, or lesson combine ids "unit-lesson"
    val units = Call("", body, emptyMap(), "").list("unitIdList").mapNotNull { it.substringBefore('-').toDoubleOrNull()?.toInt() }.toSet()
    val kps = Call("", body, emptyMap(), "").list("kpCodes").toSet()
    return when (planType) {
        PLAN_WEAK -> openMistakes(kid.id, subject).filter { kps.isEmpty() || it.item.knowledge() in kps }.map { it.item }
        else -> {
            val book = body.s("textbookId").takeIf { it.isNotEmpty() }?.let { book(it) } ?: bookOf(kid, subject)
            items.filter { it.book === book && (units.isEmpty() || it.unitId in units) && it.fits(body.i("settingType")) }
        }
    }
}

private fun intensities(total: Int, days: Int) = (1..3).map { level ->
    val daily = (level * 5).coerceAtMost(total.coerceAtLeast(1))
    obj("intensity" to level, "name" to listOf("轻松", "适中", "紧凑")[level - 1], "rounds" to level, "questionCount" to total * level,
        "estimatedDailyMinutes" to (daily + 1) / 2, "dailyQuestionCount" to daily, "enoughQuestions" to (total * level >= daily * days.coerceAtLeast(1)))
}

fun Store.planItem(p: Plan): Map<String, Any?> {
    val done = planDone(p).intersect(p.pids.toSet()).size
    val span = ChronoUnit.DAYS.between(p.start, p.end).coerceAtLeast(1)
    val expected = (p.pids.size * ChronoUnit.DAYS.between(p.start, today()).coerceIn(0, span) / span).toInt()
    return obj("planId" to p.id, "planName" to p.body.s("planName", "学习计划"), "subject" to p.subject, "planType" to p.planType,
        "planSubtype" to p.planSubtype, "planStatus" to p.status, "currentProgress" to planProgress(p),
        "currentProcess" to done, "expectedProcess" to expected, "expectedDate" to p.end.toString(),
        "completedDate" to if (p.status == PLAN_DONE) today().toString() else null, "remainCount" to p.pids.size - done, "type" to "Data",
        // 2: words left past the end date (the modify page); 1: behind, or late at its own count (the update suggestion)
        "progressLagLevel" to if (done < p.pids.size && p.end.isBefore(today())) 2 else if (done < expected || catchUp(p).second > 0) 1 else 0, "startDate" to p.start.toString(), "endDate" to p.end.toString())
}

fun Store.planDetail(p: Plan, host: String): Map<String, Any?> {
    val base = planItem(p)
    val daily = planDaily(p)
    val planSessions = sessions.values.filter { it.planId == p.id && it.submitted != null }
    val pidItems = p.pids.mapNotNull { pid -> items.firstOrNull { it.pid == pid } }
    val weekdays = Call("", p.body, emptyMap(), "").ints("practiceDays").ifEmpty { (1..7).toList() }
    val wrong = pidItems.filter { mistakes["${p.kidId}:${it.pid}"]?.fixed == false }
    fun ref(i: Item) = obj("pid" to i.pid, "displayText" to i.text(), "content" to i.text())
    val focus = pidItems.groupBy { it.knowledge() }.map { (k, list) ->
        val errs = list.map { mistakes["${p.kidId}:${it.pid}"]?.dates?.size ?: 0 }   // errCount for the parent's views, mistakeCount for the shared one
        obj("groupName" to k, "groupCode" to k, "mistakeCount" to errs.sum(), "items" to list.zip(errs) { item, n ->
            obj("content" to item.text(), "description" to item.lessonName, "errCount" to n, "mistakeCount" to n) })
    }
    // the detail's currentProgress is a count (the mistakes plan detail reads it so), the list's the "done/all" text
    return base + obj("currentProgress" to planDone(p).intersect(p.pids.toSet()).size, "currentProgressText" to base["currentProgress"],
        "expectedProgress" to base["expectedProcess"], "intensity" to p.intensity, "dailyProblemCount" to daily, "updatedDailyProblemCount" to catchUp(p).first,
        "currentWeekRate" to (6 downTo 0).map { today().minusDays(it.toLong()) }.map { d ->
            val results = planSessions.filter { it.submitted == d }.flatMap { it.results.values }
            obj("date" to d.toString(), "rate" to if (results.isEmpty()) 0 else results.count { it == 1 } * 100 / results.size) },
        "wrongQuestions" to wrong.map(::ref), "reviewQuestions" to pidItems.map(::ref), "delayTime" to catchUp(p).second,
        "completedSessions" to planSessions.size, "totalSessions" to (p.pids.size + daily - 1) / daily,
        "totalQuestion" to p.pids.size, "totalCount" to p.pids.size, "knowledgeScope" to pidItems.map { it.unitName }.distinct().joinToString("、"),
        "remainingDays" to ChronoUnit.DAYS.between(today(), p.end).coerceAtLeast(0), "estimatedTimePerQuestion" to 30,
        "today" to today().toString(), "textbookId" to p.body.s("textbookId"), "textbookGrade" to pidItems.firstOrNull()?.book.i("grade"),
        "settingType" to p.body.i("settingType"), "scopeLevel" to p.body.i("scopeLevel"), "excludeOptions" to Call("", p.body, emptyMap(), "").list("excludeOptions").joinToString(","),
        "unitIdList" to pidItems.map { it.unitId.toString() }.distinct(), "intensities" to intensities(p.pids.size, 14),
        "unpracticedCount" to p.pids.count { pid -> planSessions.none { it.results.containsKey(pid) } },
        "practicingCount" to p.pids.count { pid -> planSessions.any { it.results[pid] == 2 } },
        "completedCount" to planDone(p).intersect(p.pids.toSet()).size, "questionTypes" to (p.body.get("questionTypes") ?: pidItems.map { it.knowledge() }.distinct()),
        "focusItems" to focus, "practiceDays" to weekdays, "estimatedMinutes" to (daily + 1) / 2, "practiceCount" to planSessions.size,
        "weekDays" to (1..7).map { d -> obj("dayOfWeek" to d, "practiceDay" to (d in weekdays),
            "practiced" to planSessions.any { it.submitted!!.dayOfWeek.value == d && !it.submitted!!.isBefore(today().minusDays(6)) }) },
        "flashcardMode" to p.body.i("flashcardMode"))
}

fun registerPlanApi(store: Store, r: MutableMap<String, Handler>) = with(store) {
    fun regular(kid: Kid, subject: Int): JsonObject = kid.regular.getOrPut(subject) {
        JsonObject().apply {
            addProperty("planName", "${SUBJECT_NAMES[subject]}每日练习"); add("practiceDays", StubServer.gson.toJsonTree((1..7).toList()))
            addProperty("dailyProblemCount", 8); addProperty("planStatus", 1); addProperty("settingType", 1)
            addProperty("maxNewWords", 5); addProperty("flashcardMode", 1); addProperty("scopeLevel", 0)
        }
    }
    r["api/app/v1/plan/regular/query"] = { c ->
        val kid = kidOf(c)
        val subject = c.int("subject", 1)
        val settings = regular(kid, subject).deepCopy()
        val done = sessions.values.filter { it.kidId == kid.id && it.subject == subject && it.kind == "daily" && it.submitted != null }
        settings.addProperty("historyPracticeCount", done.size)
        settings.addProperty("estimatedTime", (settings.i("dailyProblemCount", 8) + 1) / 2)
        settings.addProperty("currentProgress", bookOf(kid, subject)?.s("name"))
        settings
    }
    r["api/app/v1/plan/regular/update"] = { c ->
        val kid = kidOf(c)
        val settings = regular(kid, c.int("subject", 1))
        val most = if (c.int("subject", 1) == 2) 100 else 50   // the maths slider offers up to 100
        if (c.has("dailyProblemCount") && c.int("dailyProblemCount") !in 1..most) throw ApiError("1002", "每日题量须在1到${most}之间")
        c.body.entrySet().filter { it.key !in setOf("kidId", "subject") }.forEach { settings.add(it.key, it.value) }
        "ok"
    }
    r["api/app/v1/plan/regular/status"] = { c -> regular(kidOf(c), c.int("subject", 1)).addProperty("planStatus", c.int("status")); "ok" }
    fun englishTypes(kid: Kid) = kid.englishTypes ?: JsonObject().apply {
        addProperty("recognitionAuto", true); add("recognitionTypes", StubServer.gson.toJsonTree(listOf(302, 303, 304)))
        addProperty("spellingAuto", true); add("spellingTypes", StubServer.gson.toJsonTree(listOf(308, 310)))
        addProperty("grammarAuto", true); add("grammarTypes", StubServer.gson.toJsonTree(seed.arr("grammar").map { it.s("code") }))
    }.also { kid.englishTypes = it }
    r["api/app/v1/plan/regular/english/question-types/query"] = { c ->
        val t = englishTypes(kidOf(c))
        val chosen = t.arr("grammarTypes").map { it.asString }.toSet()
        obj("recognitionAuto" to t.get("recognitionAuto").asBoolean, "recognitionTypes" to t.get("recognitionTypes"),
            "spellingAuto" to t.get("spellingAuto").asBoolean, "spellingTypes" to t.get("spellingTypes"),
            "grammarAuto" to t.get("grammarAuto").asBoolean, "grammarTypes" to seed.arr("grammar").map { g ->
                obj("code" to g.s("code"), "posCategory" to g.s("posCategory"), "name" to g.s("name"), "description" to g.s("description"),
                    "example" to g.s("example"), "selected" to (g.s("code") in chosen)) })
    }
    r["api/app/v1/plan/regular/english/question-types/update"] = { c ->
        val t = englishTypes(kidOf(c))
        listOf("recognitionAuto", "recognitionTypes", "spellingAuto", "spellingTypes", "grammarAuto", "grammarTypes")
            .filter { c.has(it) }.forEach { t.add(it, c.body.get(it)) }
        "ok"
    }
    fun configText(kid: Kid): String {
        val t = englishTypes(kid)
        return "认读${t.arr("recognitionTypes").size}种题型，拼写${t.arr("spellingTypes").size}种题型，语法${t.arr("grammarTypes").size}项"
    }
    r["api/app/v1/plan/regular/english/config"] = { c -> obj("configDescription" to configText(kidOf(c))) }
    r["api/app/v2/plan/english/config"] = { c ->
        val kid = kidOf(c)
        val p = plans[c.str("planId")]
        obj("configDescription" to (p?.let { "${it.body.s("planName", "计划")}：每日${(it.intensity * 5).coerceAtMost(it.pids.size)}题" } ?: configText(kid)))
    }

    fun plan(c: Call): Plan {
        val kid = kidOf(c)
        return plans[c.str("planId")]?.takeIf { it.kidId == kid.id } ?: throw ApiError("3001", "计划不存在")
    }
    r["api/app/v2/plan/tab"] = { c ->
        val kid = kidOf(c)
        // the exam vocabulary plans (learning, pre-exam review) for a kid whose English book holds words
        val exam = if (planItems(kid, 3, PLAN_KET, JsonObject()).isEmpty()) emptyList() else listOf(Triple(PLAN_KET, 1, ""), Triple(PLAN_KET, 2, ""))
        fun tabs(subject: Int) = (listOf(Triple(PLAN_REVIEW, 0, "教材复习"), Triple(PLAN_WEAK, 0, "错题与薄弱点")) + if (subject == 3) exam else emptyList()).map { (type, subtype, title) ->
            val existing = plans.values.firstOrNull { it.kidId == kid.id && it.subject == subject && it.planType == type && it.status in PLAN_PAUSED..PLAN_RUNNING &&
                (subtype == 0 || it.planSubtype == subtype) }
            val name = title.ifEmpty { planName(subject, type, subtype) }
            obj("tabTitle" to name, "planName" to existing?.body.s("planName", name), "existed" to (existing != null), "planType" to type,
                "planSubtype" to subtype, "subject" to subject, "hasProgress" to (kid.textbook[subject] != null), "book" to bookOf(kid, subject)?.s("name"))
        }
        obj("chinese" to tabs(1), "math" to tabs(2), "english" to tabs(3))
    }
    r["api/app/v2/plan/list"] = { c ->
        val kid = kidOf(c)
        val mine = plans.values.filter { it.kidId == kid.id }
        obj("currentPlans" to mine.filter { it.status == 1 }.map { planItem(it) }, "pausedPlans" to mine.filter { it.status == PLAN_PAUSED }.map { planItem(it) },
            "recentCompletedPlans" to mine.filter { it.status !in PLAN_PAUSED..PLAN_RUNNING }.map { planItem(it) })
    }
    r["api/app/v2/plan/history"] = { c ->
        val kid = kidOf(c)
        val done = plans.values.filter { it.kidId == kid.id && it.status !in PLAN_PAUSED..PLAN_RUNNING }.reversed()
        val size = c.int("pageSize", 20).coerceAtLeast(1)
        val page = c.int("page", 1).coerceAtLeast(1)
        val list = done.drop((page - 1) * size).take(size).map { planItem(it) }
        obj("page" to page, "hasMore" to (done.size > page * size), "total" to done.size, "items" to list)
    }
    r["api/app/v2/plan/existing"] = { c ->
        val kid = kidOf(c)
        val type = c.int("planType")
        val p = plans.values.firstOrNull { it.kidId == kid.id && it.status in PLAN_PAUSED..PLAN_RUNNING && (type == 0 || it.planType == type) &&
            (!c.has("subject") || it.subject == c.int("subject")) && (!c.has("planSubtype") || it.planSubtype == c.int("planSubtype")) }
        obj("exists" to (p != null), "planId" to p?.id, "planType" to (p?.planType ?: 0), "planSubtype" to (p?.planSubtype ?: 0))
    }
    fun stress(kid: Kid, c: Call): Map<String, Any?> {
        val exam = c.int("planType", 3) in PLAN_KET..PLAN_PET   // exam vocabulary: the kid's English words
        val total = planItems(kid, c.int("subject", if (exam) 3 else 1), c.int("planType", 3), c.body).size
        val start = runCatching { LocalDate.parse(c.str("planStartDate")) }.getOrElse { today() }
        val end = runCatching { LocalDate.parse(c.str("planEndDate")) }.getOrElse { start.plusDays(13) }
        val days = ChronoUnit.DAYS.between(start, end).toInt() + 1
        // an exam review spreads its rounds over the chosen days: at least one word a day
        val options = if (!exam) intensities(total, days) else (1..3).map { level ->
            val daily = (total * level + days - 1) / days.coerceAtLeast(1)
            obj("intensity" to level, "name" to listOf("轻松", "适中", "紧凑")[level - 1], "rounds" to level, "questionCount" to total,
                "estimatedDailyMinutes" to (daily + 1) / 2, "dailyQuestionCount" to daily, "enoughQuestions" to (total * level >= days))
        }
        return obj("options" to options, "intensities" to options, "days" to days, "secondsPerQuestion" to 30)
    }
    r["api/app/v2/plan/intensity/options"] = { c -> stress(kidOf(c), c) }
    r["api/app/v2/plan/scope/statistics"] = { c ->
        val kid = kidOf(c)
        val list = planItems(kid, book(c.str("textbookId"))?.i("subject") ?: c.int("subject", 1), PLAN_REVIEW, c.body)
        obj("totalCount" to list.size, "unitCount" to list.map { it.unitId }.distinct().size,
            "wrongCount" to list.count { mistakes["${kid.id}:${it.pid}"]?.fixed == false },
            "units" to list.groupBy { it.unitId }.map { (u, l) -> obj("unitId" to u, "unitName" to l[0].unitName, "count" to l.size) })
    }
    fun preview(kid: Kid, c: Call, intensity: Int, total: Int): Map<String, Any?> {
        val daily = (intensity * 5).coerceAtMost(total.coerceAtLeast(1))
        val days = (total + daily - 1) / daily
        return obj("totalCount" to total, "questionCount" to total, "dailyQuestionCount" to daily, "days" to days,
            "startDate" to today().toString(), "endDate" to today().plusDays((days - 1).coerceAtLeast(0).toLong()).toString(),
            "estimatedDailyMinutes" to (daily + 1) / 2, "intensities" to intensities(total, days))
    }
    // a mistakes plan's brief: its daily count, cycles and weekdays give the days it takes
    fun brief(c: Call, total: Int): Map<String, Any?> {
        val daily = c.int("dailyProblemCount", 20).coerceAtLeast(1)
        val days = (total * c.int("cycles", 1).coerceAtLeast(1) + daily - 1) / daily
        val weekdays = c.ints("practiceDays").ifEmpty { (1..7).toList() }.toSet()
        val finish = generateSequence(today()) { it.plusDays(1) }.filter { it.dayOfWeek.value in weekdays }.take(days.coerceAtLeast(1)).last()
        return obj("total" to total, "dailyOptions" to listOf(10, 20, 30, 40), "brief" to obj("practiceDayCount" to days,
            "dailyProblemCount" to daily, "estimatedDailyMinutes" to (daily + 1) / 2, "estimatedFinishDate" to finish.toString()))
    }
    r["api/app/v2/plan/preview"] = { c ->
        val kid = kidOf(c)
        val total = planItems(kid, c.int("subject", 1), c.int("planType", PLAN_WEAK), c.body).size
        preview(kid, c, c.int("intensity", 2), total) + brief(c, total)
    }
    r["api/app/v2/plan/adjust-preview"] = { c ->
        val p = plan(c)
        val left = p.pids.size - planDone(p).size
        // the plan's own daily count and cycles where the request leaves them out
        val asked = Call("", p.body.deepCopy().apply { c.body.entrySet().forEach { add(it.key, it.value) } }, emptyMap(), c.host)
        preview(kidOf(c), c, c.int("intensity", p.intensity), left) + brief(asked, left)
    }
    r["api/app/v2/plan/create"] = { c ->
        val kid = kidOf(c)
        val subject = c.int("subject", book(c.str("textbookId"))?.i("subject") ?: 1)
        val type = c.int("planType", PLAN_REVIEW)
        if (plans.values.any { it.kidId == kid.id && it.subject == subject && it.planType == type && it.status in PLAN_PAUSED..PLAN_RUNNING &&
                (type !in PLAN_KET..PLAN_PET || it.planSubtype == c.int("planSubtype")) })   // an exam's learning and review plans stand side by side
            throw ApiError("3002", "已有同类进行中的计划")
        val chosen = planItems(kid, subject, type, c.body)
        if (chosen.isEmpty()) throw ApiError("3003", "范围内没有可练习的题目")
        // a mistakes plan's sourceType: 1 weak points (subtype 2), 2 frequent mistakes (subtype 1)
        val subtype = if (type == PLAN_WEAK) 3 - c.int("sourceType", 1) else c.int("planSubtype")
        val p = Plan(newId("p"), kid.id, subject, type, subtype, c.body.deepCopy())
        if (!p.body.has("planName")) p.body.addProperty("planName", planName(subject, type, subtype))
        p.intensity = c.int("intensity", 2)
        runCatching { LocalDate.parse(c.str("planStartDate", c.str("startDate"))) }.getOrNull()?.let { p.start = it }
        runCatching { LocalDate.parse(c.str("planEndDate", c.str("endDate"))) }.getOrNull()?.let { p.end = it }
        p.pids = chosen.map { it.pid }
        plans[p.id] = p
        p.id
    }
    r["api/app/v2/plan/detail"] = { c -> planDetail(plan(c), c.host) }
    r["api/app/v2/plan/status"] = { c ->
        val p = plan(c)
        val status = c.int("planStatus", c.int("status"))
        if (status !in setOf(PLAN_STOPPED, PLAN_PAUSED, PLAN_RUNNING, PLAN_DONE)) throw ApiError("1002", "状态不正确")
        p.status = status
        "ok"
    }
    r["api/app/v2/plan/update"] = { c ->
        val p = plan(c)
        if (c.has("intensity")) p.intensity = c.int("intensity").coerceIn(1, 3)
        runCatching { LocalDate.parse(c.str("planEndDate", c.str("endDate"))) }.getOrNull()?.let { p.end = it }
        c.body.entrySet().filter { it.key !in setOf("kidId", "planId") }.forEach { p.body.add(it.key, it.value) }
        "ok"
    }
    r["api/app/v2/plan/sug"] = { c ->   // takes the suggestion the plan's detail offers
        val p = plan(c)
        val (need, late) = catchUp(p)
        p.body.addProperty("dailyProblemCount", need)
        obj("dailyProblemCount" to need, "delayTime" to late, "remainCount" to p.pids.size - planDone(p).intersect(p.pids.toSet()).size)
    }
    r["api/app/v2/plan/fetch"] = { c ->
        val p = plan(c)
        if (p.status != PLAN_RUNNING) throw ApiError("3004", "计划未在进行中")
        val done = planDone(p)
        val next = p.pids.filter { it !in done }.mapNotNull { pid -> items.firstOrNull { it.pid == pid } }
        openSession(c, kidOf(c), p.subject, "plan", next.take(planDaily(p)), p.id)
    }
    Unit
}
