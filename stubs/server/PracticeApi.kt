// Stand-in for the app's server: question sets built from the seed, practice sessions, submissions,
// sign-in records, mistakes and the home page, all computed from the store.
package stubs.server

import java.time.LocalDate
import java.time.format.DateTimeFormatter

val SUBJECT_NAMES = mapOf(1 to "语文", 2 to "数学", 3 to "英语")
private val WEEK = listOf("一", "二", "三", "四", "五", "六", "日")
// A plan's session is type 2, the one whose completed plan the app's report holds back (sessionTypeCode).
private val KIND_TYPE = mapOf("daily" to 1, "plan" to 2, "weak" to 3, "mistake" to 4, "unit" to 5, "today" to 6, "mock" to 7)

/** The text a mistake or record shows for an item: the character/word, the maths item or the English word. */
fun Item.text(): String = when (subject) { 2 -> parts[0].substringBefore('='); else -> parts[0] }
fun Item.answer(): String = if (subject == 2) parts[0].substringAfter('=') else parts[0]
fun Item.knowledge(): String = when (subject) { 2 -> parts.getOrElse(1) { lessonName }; 3 -> "单词"; else -> if (kind == "words") "词语听写" else "生字认读" }

fun Store.speechUrl(host: String, item: Item) = "http://$host/media/speech/${item.pid}.wav"

/** Builds one QuestionBean for [item]; distractors come from the other items of the same textbook. */
fun Store.question(item: Item, index: Int, host: String): MutableMap<String, Any?> {
    val others = items.filter { it.book === item.book && it.kind == item.kind && it.pid != item.pid }
    fun options(correct: String, pick: (Item) -> String): List<Map<String, Any?>> =
        (others.map(pick).distinct().filter { it != correct }.take(3) + correct).sortedBy { (it.hashCode() + index) % 7 }
            .mapIndexed { i, t -> obj("type" to ('A' + i).toString(), "text" to t, "content" to t, "displayText" to t) }
    val ref = obj("textbookId" to item.book.s("id"), "unitId" to item.unitId, "lessonId" to item.lessonId, "unitName" to item.unitName,
        "lessonName" to item.lessonName, "textbookName" to item.book.s("name"), "pid" to item.pid)
    val q = obj("pid" to item.pid, "questionIndex" to index, "lessonRef" to ref, "expectedDuration" to 30000L, "timeUsed" to 0L,
        "kpCode" to item.knowledge(), "displayText" to item.text(), "speechKey" to item.pid)
    val p = item.parts
    when {
        item.subject == 1 && item.kind == "words" -> q += obj("ptype" to 131, "question" to p[1], "pinyin" to p[1], "answer" to p[0],
            "answers" to listOf(p[0]), "questionShowType" to 4, "speechUrl" to speechUrl(host, item), "target" to p[0])
        item.subject == 1 -> q += obj("ptype" to 103, "question" to p[0], "pinyin" to p[1], "answer" to p[1], "answers" to listOf(p[1]),
            "options" to options(p[1]) { it.parts[1] }, "questionShowType" to 2, "speechUrl" to speechUrl(host, item), "target" to p[0],
            "character" to obj("text" to p[0], "pinyin" to p[1], "strokeCount" to p[2].toInt(), "radical" to p[3], "structure" to p[4]))
        item.subject == 2 -> q += obj("ptype" to 21, "content" to "${item.text()}=|____|", "answer" to item.answer(),
            "answers" to listOf(item.answer()), "questionShowType" to 3, "tag" to item.knowledge())
        index % 2 == 0 -> q += obj("ptype" to 302, "question" to p[1], "content" to p[1], "translation" to p[1], "answer" to p[0], "answers" to listOf(p[0]),
            "options" to options(p[0]) { it.parts[0] }, "questionShowType" to 2, "ipa" to p[2], "speechUrl" to speechUrl(host, item))
        else -> q += obj("ptype" to 310, "question" to p[1], "content" to p[1], "translation" to p[1], "answer" to p[0], "answers" to listOf(p[0]),
            "questionShowType" to 1, "ipa" to p[2], "speechUrl" to speechUrl(host, item))
    }
    q["qid"] = "${item.pid}-${q["ptype"]}"
    return q
}

/** Stores a new session over [chosen] and answers with the QuestionResData the app parses. */
fun Store.openSession(c: Call, kid: Kid, subject: Int, kind: String, chosen: List<Item>, planId: String? = null): Map<String, Any?> {
    val id = c.str("sessionId").takeIf { it.isNotEmpty() && sessions[it]?.submitted == null } ?: newId("s")
    sessions[id]?.let { if (it.kidId == kid.id && it.kind == kind) return sessionData(it) }
    if (chosen.isEmpty()) throw ApiError("2001", "暂无可练习的题目")
    val session = Session(id, kid.id, subject, kind, planId, chosen.mapIndexed { i, it -> question(it, i, c.host) })
    sessions[id] = session
    return sessionData(session)
}

fun Store.sessionData(s: Session): Map<String, Any?> {
    val byLesson = s.questions.groupBy { (it["lessonRef"] as Map<*, *>).let { r -> "${r["unitName"]} ${r["lessonName"]}" } }
    val chapters = byLesson.map { (key, qs) ->
        val r = qs[0]["lessonRef"] as Map<*, *>
        obj("chapterKey" to key, "unitText" to r["unitName"], "lessonText" to r["lessonName"], "unit" to r["unitId"].toString(),
            "lesson" to r["lessonId"].toString(), "count" to qs.size)
    }
    val wrong = mistakes.values.filter { it.kidId == s.kidId && !it.fixed }.map { it.item.pid }.toSet()
    val preview = obj("first" to byLesson.map { (k, qs) -> obj("chapterInfo" to k, "pidList" to qs.map { it["pid"] }) },
        "weakness" to s.questions.map { it["pid"] as String }.filter { it in wrong },
        "review" to emptyList<String>(), "chapter" to chapters,
        "knowledgeGroups" to s.questions.map { it["kpCode"] }.distinct().map { obj("kpCode" to it, "kpName" to it) }, "unreviewed" to false)
    return obj("sessionId" to s.id, "problems" to s.questions, "problemPreview" to preview, "chapter" to chapters,
        "knowledgeGroups" to preview["knowledgeGroups"], "unreviewed" to false, "weakGrammarPoints" to emptyList<String>(), "flashcardMode" to 0)
}

/** The items of the kid's current units (or the first unit) of its textbook for [subject]. */
fun Store.currentItems(kid: Kid, subject: Int): List<Item> {
    val book = bookOf(kid, subject) ?: return emptyList()
    val units = kid.units[subject].orEmpty().ifEmpty { listOf(book.arr("units").first().i("id")) }
    return items.filter { it.book === book && it.unitId in units }
}

fun Store.openMistakes(kidId: String, subject: Int) = mistakes.values.filter { it.kidId == kidId && it.item.subject == subject && !it.fixed }

fun Store.signInfo(kid: Kid): Map<String, Any?> {
    val done = sessions.values.filter { it.kidId == kid.id && it.submitted != null }
    val days = (6 downTo 0).map { today().minusDays(it.toLong()) }
    val streak = streak(kid.id)
    return obj("todayFirst" to if (done.count { it.submitted == today() } == 1) 1 else 0, "continueDays" to streak,
        "praiseText" to if (streak > 1) "已连续练习${streak}天，继续加油！" else "完成今日练习，真棒！",
        "records" to days.map { d -> obj("week" to WEEK[d.dayOfWeek.value - 1], "date" to d.toString(), "count" to done.count { it.submitted == d }) })
}

fun Store.memoryTips(list: List<Item>, sessionId: String?, host: String) = obj("sessionId" to sessionId,
    "extendList" to list.filter { it.subject != 2 }.map { i ->
        val words = items.filter { it.book === i.book && it.kind == i.kind && it.pid != i.pid }.map { it.parts[0] }
        obj("en" to i.parts[0], "cn" to (if (i.subject == 3) i.parts[1] else i.parts[1]), "voice" to speechUrl(host, i),
            "similarSpellOptions" to (words.take(2) + i.parts[0]), "blankFill" to i.parts[0].replaceRange(0, 1, "_"),
            "blankFillOptions" to (words.map { it.take(1) }.take(2) + i.parts[0].take(1)),
            "splitSyllables" to if (i.subject == 3) i.parts[0].chunked(2) else i.parts[0].map { it.toString() })
    })

fun registerPracticeApi(store: Store, r: MutableMap<String, Handler>) = with(store) {
    listOf(1 to "chinese", 2 to "math", 3 to "english").forEach { (subject, name) ->
        r["api/app/v1/daily/$name"] = { c ->
            val kid = kidOf(c)
            val open = openMistakes(kid.id, subject).map { it.item }
            val fresh = currentItems(kid, subject).filter { it !in open }
            openSession(c, kid, subject, "daily", (open.take(3) + fresh).take(8))
        }
    }
    r["api/api/chinese/mock/session"] = { c ->
        val kid = kidOf(c)
        val book = bookOf(kid, 1)
        openSession(c, kid, 1, "mock", items.filter { it.book === book }.filterIndexed { i, _ -> i % 2 == 0 })
    }
    fun unit(c: Call, subject: Int): Any {
        val kid = kidOf(c)
        val units = c.list("unitIdList").mapNotNull { it.substringBefore('-').toDoubleOrNull()?.toInt() }.toSet()   // lesson ids "unit-lesson"
        return openSession(c, kid, subject, "unit", items.filter { it.book.s("id") == c.str("textbookId") && (units.isEmpty() || it.unitId in units) &&
            it.fits(c.int("settingType")) })
    }
    r["api/app/v1/target/unit/chinese"] = { unit(it, 1) }
    r["api/app/v1/target/unit/english"] = { unit(it, 3) }

    fun groups(kid: Kid, subject: Int) = openMistakes(kid.id, subject).sortedByDescending { it.dates.size }.map { it.item }.chunked(5)
    fun weak(c: Call, subject: Int): Any {
        val kid = kidOf(c)
        val all = groups(kid, subject)
        val picked = c.ints("selectedIndices").mapNotNull { all.getOrNull(it) }.ifEmpty { all }.flatten()
        return openSession(c, kid, subject, "weak", picked)
    }
    r["api/app/v1/target/weakness/math"] = { weak(it, 2) }
    r["api/app/v1/weakness/practise/chinese"] = { weak(it, 1) }
    r["api/app/v1/weakness/practise/english"] = { weak(it, 3) }
    r["api/app/v1/weakness/list"] = { c ->
        val kid = kidOf(c)
        val g = groups(kid, c.int("subject", c.obj("params")?.i("subject") ?: 1))
        obj("problemGroups" to g.map { grp -> grp.map { it.text() } }, "totalCount" to g.sumOf { it.size }, "groupCount" to g.size)
    }
    r["api/app/v1/weakness/practise/memory-tips"] = { c ->
        val kid = kidOf(c)
        val subject = c.int("subject", 1)
        val all = groups(kid, subject)
        memoryTips(c.ints("selectedIndices").mapNotNull { all.getOrNull(it) }.ifEmpty { all }.flatten(), null, c.host)
    }
    r["api/app/v1/practise/extend/review/memory-tips"] = { c ->
        val s = sessions[c.str("sessionId")] ?: throw ApiError("2002", "练习不存在")
        memoryTips(s.questions.filter { s.results[it["pid"]] == 2 }.mapNotNull { q -> items.firstOrNull { it.pid == q["pid"] } }, s.id, c.host)
    }

    r["api/app/v1/mistake/notebook/practise"] = { c ->
        val kid = kidOf(c)
        val subject = c.int("subject", 1)
        val chosen = openMistakes(kid.id, subject).filter {
            (c.str("textbookId").isEmpty() || it.item.book.s("id") == c.str("textbookId")) &&
                (c.int("unitId") <= 0 || it.item.unitId == c.int("unitId")) && it.dates.size >= c.int("appearCountFilter", 1)
        }.map { it.item }
        openSession(c, kid, subject, "mistake", chosen.take(c.int("questionLimit", 10).coerceAtLeast(1)))
    }
    r["api/app/v1/mistake/notebook/today/practise"] = { c ->
        val kid = kidOf(c)
        val subject = c.int("subject", 1)
        openSession(c, kid, subject, "today", openMistakes(kid.id, subject).filter { today() in it.dates }.map { it.item })
    }

    fun speech(c: Call) = c.list("idList").mapNotNull { pid -> items.firstOrNull { it.pid == pid } }
        .filter { it.subject != 2 }.map { obj("pid" to it.pid, "qid" to null, "speechUrl" to speechUrl(c.host, it), "speechKey" to it.pid) }
    r["api/app/v1/practise/audio/status"] = ::speech
    r["api/app/v1/practise/audio/get"] = ::speech

    r["api/app/v1/practise/submit"] = { c ->
        val kid = kidOf(c)
        val s = sessions[c.str("sessionId")]?.takeIf { it.kidId == kid.id } ?: throw ApiError("2002", "练习不存在")
        if (s.submitted != null) throw ApiError("2003", "练习已提交")
        val list = c.body.arr("itemList").map { it.asJsonObject }
        s.results = list.associate { it.s("pid") to it.i("status") }
        s.answers = list.associate { it.s("pid") to it.s("kidAnswer") }
        s.ocrChars = list.associate { it.s("pid") to it.arr("ocrChars").map { e -> e.asString } }
        s.duration = c.str("duration").toDoubleOrNull()?.toLong() ?: 0L
        s.submitted = today()
        s.results.forEach { (pid, status) ->
            val item = items.firstOrNull { it.pid == pid } ?: return@forEach
            val key = "${kid.id}:$pid"
            when (status) {
                2 -> mistakes.getOrPut(key) { Mistake(kid.id, item) }.apply { dates += today(); fixed = false; kidAnswer = s.answers[pid].orEmpty() }
                1 -> mistakes[key]?.takeIf { s.kind != "daily" || it.dates.last() != today() }?.fixed = true
            }
        }
        val plan = s.planId?.let { plans[it] }
        if (plan != null && plan.pids.all { pid -> sessions.values.any { it.planId == plan.id && it.results[pid] == 1 } }) plan.status = PLAN_DONE
        awardBadges(kid)
        obj("hasMemoryTask" to (s.subject != 2 && s.results.values.any { it == 2 }), "planCompleted" to (plan?.status == PLAN_DONE),
            "sessionType" to KIND_TYPE[s.kind])
    }
    r["api/app/v1/practise/query"] = { c ->
        val kid = kidOf(c)
        if (c.str("sessionId").isNotEmpty() && sessions[c.str("sessionId")]?.kidId != kid.id) throw ApiError("2002", "练习不存在")
        signInfo(kid)
    }

    r["api/app/v1/page/record/calendar"] = { c ->
        val kid = kidOf(c)
        val month = runCatching { LocalDate.parse(c.str("queryMonth")) }.getOrElse { today() }
        obj("practisedDates" to practisedDates(kid.id).filter { it.year == month.year && it.month == month.month }.sorted().map { it.toString() })
    }
    r["api/app/v1/page/study/record"] = { c ->
        val kid = kidOf(c)
        val done = sessions.values.filter { it.kidId == kid.id && it.submitted != null }
        fun right(subject: Int) = done.filter { it.subject == subject }.flatMap { s -> s.results.filter { it.value == 1 }.keys }.toSet()
        val math = done.filter { it.subject == 2 }.flatMap { it.results.values }
        obj("mathCorrectRate" to if (math.isEmpty()) 0 else math.count { it == 1 } * 100 / math.size,
            "chineseCharCount" to right(1).size, "englishWordCount" to right(3).size, "continueDays" to streak(kid.id),
            "practisedDates" to practisedDates(kid.id).sorted().map { it.toString() })
    }

    r["api/app/v2/reports/session/log"] = { c ->
        val kid = kidOf(c)
        val from = c.str("specifiedDate").ifEmpty { c.str("startDate") }.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val to = c.str("specifiedDate").ifEmpty { c.str("endDate") }.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val subjects = c.ints("subjects")
        val done = sessions.values.filter { s ->
            s.kidId == kid.id && s.submitted != null && (subjects.isEmpty() || s.subject in subjects) &&
                (c.str("planId").isEmpty() || s.planId == c.str("planId")) &&
                (from == null || !s.submitted!!.isBefore(from)) && (to == null || !s.submitted!!.isAfter(to))
        }.reversed()
        val size = c.int("pageSize", 20).coerceAtLeast(1)
        val page = c.int("pageNum", 1).coerceAtLeast(1)
        val slice = done.drop((page - 1) * size).take(size)
        obj("pageResult" to obj("page" to page, "hasNext" to (done.size > page * size), "count" to done.size,
            "items" to slice.groupBy { it.submitted!! }.map { (d, list) ->
                obj("dateLabel" to d.toString(), "records" to list.map { s ->
                    obj("sessionId" to s.id, "time" to d.toString(), "subject" to s.subject, "subjectName" to SUBJECT_NAMES[s.subject],
                        "sessionTypeName" to if (s.planId != null) plans[s.planId]?.body.s("planName", "计划练习") else "每日练习",
                        "totalCount" to s.questions.size, "correctCount" to s.results.values.count { it == 1 })
                })
            }))
    }

    r["api/app/v1/mistake/notebook/today"] = { c ->
        val kid = kidOf(c)
        obj("mistakeList" to mistakes.values.filter { it.kidId == kid.id && it.item.subject == c.int("subject", 1) && today() in it.dates }
            .map { m -> obj("summaryDate" to today().toString(), "problemContent" to m.item.text(), "problemTag" to m.item.knowledge(),
                "mistakeCount" to m.dates.size, "tip" to obj("content" to m.item.parts.getOrElse(1) { "" }, "audio" to speechUrl(c.host, m.item)),
                "kidAnswer" to m.kidAnswer, "status" to if (m.fixed) "fixed" else "open") })
    }
    r["api/app/v1/mistake/notebook/page"] = { c ->
        val kid = kidOf(c)
        val list = mistakes.values.filter { it.kidId == kid.id && it.item.subject == c.int("subject", 1) }.sortedByDescending { it.dates.size }
        val size = c.int("pageSize", 20).coerceAtLeast(1)
        val page = c.int("page", c.int("pageNum", 1)).coerceAtLeast(1)
        obj("page" to page, "hasNext" to (list.size > page * size), "count" to list.size,
            "items" to list.drop((page - 1) * size).take(size).map { m ->
                val seen = sessions.values.count { s -> s.kidId == kid.id && s.results.containsKey(m.item.pid) }.coerceAtLeast(1)
                obj("feature" to m.item.knowledge(), "mistakeCount" to m.dates.size, "mistakeRate" to m.dates.size.toFloat() / seen,
                    "displayText" to m.item.text(), "type" to m.item.subject)
            })
    }
    r["api/app/v1/mistake/notebook/practise/stats"] = { c ->
        val kid = kidOf(c)
        val open = openMistakes(kid.id, c.int("subject", 1)).filter { c.str("textbookId").isEmpty() || it.item.book.s("id") == c.str("textbookId") }
        obj("option" to (1..3).map { n -> obj("id" to n, "content" to "错${n}次及以上", "count" to open.count { it.dates.size >= n }) },
            "defaultOptionId" to 1)
    }

    r["api/app/v1/page/index2"] = { c ->
        val kid = kidOf(c)
        val done = sessions.values.filter { it.kidId == kid.id && it.submitted == today() }
        val word = currentItems(kid, 1).firstOrNull { it.kind == "items" }
        val daily = (1..3).map { subject ->
            val s = done.lastOrNull { it.subject == subject && it.kind == "daily" }
            obj("planId" to "daily-$subject", "planName" to "${SUBJECT_NAMES[subject]}每日练习", "planType" to PLAN_DAILY, "planSubtype" to 0,
                "subject" to subject, "practiced" to (s != null), "progress" to progress(kid, subject)?.get("currentUnitSummary"), "sessionId" to s?.id, "progressLagLevel" to 0)
        }
        val special = plans.values.filter { it.kidId == kid.id && it.status == 1 }.map { p ->
            obj("planId" to p.id, "planName" to p.body.s("planName", "学习计划"), "planType" to p.planType, "planSubtype" to p.planSubtype,
                "subject" to p.subject, "practiced" to done.any { it.planId == p.id }, "progress" to planProgress(p),
                "sessionId" to done.lastOrNull { it.planId == p.id }?.id, "progressLagLevel" to 0)
        }
        val all = daily + special
        fun count(subject: Int) = obj("subject" to subject, "mistakeCount" to openMistakes(kid.id, subject).size)
        obj("kidId" to kid.id, "nickname" to kid.nickname, "avatarUrl" to kid.avatarUrl, "grade" to kid.grade, "gradeText" to gradeText(kid.grade),
            "tipsText" to listOf(if (done.isEmpty()) "今天还没有练习哦" else "今天已完成${done.size}次练习"),
            "continueDays" to streak(kid.id),
            "headerCards" to listOfNotNull(word?.let { w -> obj("type" to "word", "wordType" to "chinese", "word" to w.parts[0],
                "pinyin" to w.parts[1], "strokeCount" to w.parts[2].toInt(), "radical" to w.parts[3], "structure" to w.parts[4],
                "speechUrl" to speechUrl(c.host, w), "phrases" to items.filter { it.book === w.book && it.kind == "words" && it.parts[0].contains(w.parts[0]) }
                    .joinToString(" ") { it.parts[0] }) }),
            "toStart" to all.filter { it["practiced"] == false }, "practiced" to all.filter { it["practiced"] == true },
            "contractCount" to 0, "vipState" to child(kid)["vipState"], "vipEndDate" to kid.vipEnd?.toString(),
            "mistakeCard" to obj("type" to "mistake", "chinese" to count(1), "math" to count(2), "english" to count(3),
                "summary" to if ((1..3).all { openMistakes(kid.id, it).isEmpty() }) "happy" else "sad"))
    }
    Unit
}

val MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM")
