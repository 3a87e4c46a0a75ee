// Stand-in for the app's server: the v2 mistake notebook (selectors, calendar, distributions,
// range practice, frequent mistakes, knowledge points) computed from the stored mistakes.
package stubs.server

import java.time.LocalDate

fun registerNotebookApi(store: Store, r: MutableMap<String, Handler>) = with(store) {
    fun mine(c: Call): List<Mistake> {
        val kid = kidOf(c)
        val from = runCatching { LocalDate.parse(c.str("startDate", c.str("date"))) }.getOrNull()
        val to = runCatching { LocalDate.parse(c.str("endDate", c.str("date"))) }.getOrNull()
        return mistakes.values.filter { m ->
            m.kidId == kid.id && (!c.has("subject") || m.item.subject == c.int("subject")) &&
                (c.str("textbookId").isEmpty() || m.item.book.s("id") == c.str("textbookId")) &&
                (c.int("unitId") <= 0 || m.item.unitId == c.int("unitId")) && (c.int("lessonId") <= 0 || m.item.lessonId == c.int("lessonId")) &&
                m.dates.any { d -> (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)) }
        }
    }
    /** A row as the shared views read a mistake (ErrNoteBookMistakeItem, PracticeRecordDetailMistakeItem). */
    fun row(i: Item, kidAnswer: String) = obj("pid" to i.pid, "problemContent" to if (i.subject == 2) "${i.text()} = |____|" else i.text(),
        "content" to i.text(), "displayText" to if (i.subject == 2) "${i.text()} = |____|" else i.parts.getOrNull(1),
        "answers" to listOf(i.answer()), "kidAnswer" to listOf(kidAnswer), "problemTag" to i.knowledge(),
        "ptype" to if (i.subject == 2) 21 else if (i.subject == 3) 302 else if (i.kind == "words") 131 else 103,
        "subject" to i.subject, "textbookId" to i.book.s("id"), "unitId" to i.unitId, "unitName" to i.unitName,
        "lessonId" to i.lessonId, "lessonName" to i.lessonName)
    fun entry(m: Mistake) = row(m.item, m.kidAnswer) + obj("mistakeCount" to m.dates.size, "appearCount" to m.dates.size,
        "summaryDate" to m.dates.last().toString(), "fixed" to m.fixed)
    /** Rows as the shared views' knowledgeGroupList: a group per kind (maths per knowledge point); pinyin rows in a sub-group. */
    fun groups(rows: List<Map<String, Any?>>) = rows.groupBy { r ->
        when (r["subject"]) { 2 -> "MATH_${r["problemTag"]}"; 3 -> "EN_WORD_GROUP"; else -> if (r["ptype"] == 131) "CN_DICTATION_GROUP" else "CN_PINYIN_GROUP" }
    }.map { (code, l) ->
        val counts = obj("mistakeCount" to l.count { it["status"] != 1 }, "totalCount" to l.size, "correctCount" to l.count { it["status"] == 1 })
        obj("groupCode" to code, "groupName" to l[0]["problemTag"]) + counts + if (code != "CN_PINYIN_GROUP") obj("mistakes" to l)
            else obj("subGroups" to listOf(obj("subType" to code, "subTypeName" to l[0]["problemTag"], "mistakes" to l) + counts))
    }
    fun distribution(list: List<Mistake>) = list.groupBy { Triple(it.item.book.s("id"), it.item.unitId, it.item.lessonId) }.map { (k, l) ->
        obj("textbookId" to k.first, "unitId" to k.second, "lessonId" to k.third, "unitName" to l[0].item.unitName,
            "lessonName" to l[0].item.lessonName, "courseName" to "${l[0].item.unitName} ${l[0].item.lessonName}", "count" to l.size)
    }
    fun selector(c: Call): Any {
        val kid = kidOf(c)
        val subjects = if (c.has("subject")) listOf(c.int("subject")) else listOf(1, 2, 3)
        return subjects.flatMap { s -> listOfNotNull(bookOf(kid, s)) + mistakes.values.filter { it.kidId == kid.id && it.item.subject == s }.map { it.item.book } }
            .distinct().map { b ->
                val list = mistakes.values.filter { it.kidId == kid.id && it.item.book === b }
                bookInfo(b) + obj("label" to b.s("name"), "count" to list.size, "lessonList" to distribution(list).map {
                    obj("unitId" to it["unitId"], "lessonId" to it["lessonId"], "courseName" to it["courseName"]) })
            }
    }
    r["api/app/v1/mistake/notebook/selector"] = ::selector
    r["/api/app/v2/mistake/notebook/range/selector".trimStart('/')] = ::selector
    r["api/app/v2/mistake/notebook/calendar/dates"] = { c ->
        val kid = kidOf(c)
        obj("mistakeDates" to mistakes.values.filter { it.kidId == kid.id && (!c.has("subject") || it.item.subject == c.int("subject")) }
            .flatMap { it.dates }.distinct().sorted().map { it.toString() })
    }
    r["api/app/v2/mistake/notebook/today"] = { c -> val list = mine(c); obj("date" to c.str("date", today().toString()), "count" to list.size, "knowledgeGroupList" to groups(list.map(::entry))) }
    r["api/app/v2/mistake/notebook/today/lesson-distribution"] = { c -> distribution(mine(c)) }
    r["api/app/v2/mistake/notebook/range"] = { c ->
        val list = mine(c)
        if (c.bool("startPractice")) openSession(c, kidOf(c), c.int("subject", 1), "mistake", list.map { it.item })
        else obj("count" to list.size, "knowledgeGroupList" to groups(list.map(::entry)), "lessonDistribution" to distribution(list))
    }
    r["api/app/v2/mistake/notebook/high-frequency/problem/page"] = { c ->
        val list = mine(c).filter { it.dates.size >= c.int("minCount", 1) }.sortedByDescending { it.dates.size }
        val size = c.int("pageSize", 20).coerceAtLeast(1)
        val page = c.int("page", c.int("pageNum", 1)).coerceAtLeast(1)
        obj("pageResult" to obj("page" to page, "hasNext" to (list.size > page * size), "count" to list.size,
            "items" to groups(list.drop((page - 1) * size).take(size).map(::entry))))
    }
    r["api/app/v2/mistake/notebook/high-frequency/problem/lesson-distribution"] = { c -> distribution(mine(c)) }
    fun points(c: Call) = mine(c).groupBy { it.item.knowledge() }.map { (k, l) ->
        obj("code" to k, "name" to k, "knowledgePoint" to k, "count" to l.size, "mistakeCount" to l.sumOf { it.dates.size }) }
        .sortedByDescending { it["mistakeCount"] as Int }
    r["api/app/v2/mistake/notebook/top/knowledge-points"] = { c ->
        val done = sessions.values.filter { it.kidId == kidOf(c).id }
        obj("itemList" to points(c).take(c.int("limit", 10)).map { p -> p + obj("feature" to p["name"], "displayText" to p["name"],
            "appearCount" to done.sumOf { s -> s.questions.count { it["kpCode"] == p["code"] && s.results.containsKey(it["pid"]) } }) })
    }
    // the plan create page's step 1: frequent mistakes by times wrong, weak points by knowledge group (code = knowledge)
    r["api/app/v2/mistake/notebook/wrong-knowledge/points"] = { c ->
        val open = openMistakes(kidOf(c).id, c.int("subject", 1)).filter { c.str("textbookId").isEmpty() || it.item.book.s("id") == c.str("textbookId") }
        obj("filterCounts" to (0..3).map { n -> open.filter { it.dates.size >= n }.let { l ->
            obj("filterType" to n, "filterName" to if (n == 0) "全部" else "错${n}次及以上", "count" to l.size, "kpCodeList" to l.map { it.item.knowledge() }.distinct()) } })
    }
    r["api/app/v2/mistake/notebook/wrong-question/types"] = { c ->
        val open = openMistakes(kidOf(c).id, c.int("subject", 1)).filter { c.str("textbookId").isEmpty() || it.item.book.s("id") == c.str("textbookId") }
        obj("knowledgePointList" to open.groupBy { it.item.knowledge() }.entries.mapIndexed { i, (k, l) ->
            obj("groupId" to i + 1, "groupCode" to k, "groupName" to "$k（${l.size}）", "kpCodeList" to listOf(k)) })
    }
    r["api/app/v2/mistake/notebook/practise/detail"] = { c ->
        val kid = kidOf(c)
        val s = sessions[c.str("sessionId")]?.takeIf { it.kidId == kid.id } ?: throw ApiError("2002", "练习不存在")
        obj("sessionId" to s.id, "subject" to s.subject, "date" to s.submitted?.toString(), "duration" to s.duration,
            "totalCount" to s.questions.size, "correctCount" to s.results.values.count { it == 1 }, "wrongCount" to s.results.values.count { it == 2 },
            "knowledgeGroupList" to groups(s.questions.mapNotNull { q -> items.firstOrNull { it.pid == q["pid"] } }.map { i ->
                row(i, s.answers[i.pid].orEmpty()) + obj("status" to (s.results[i.pid] ?: 0), "ocrChar" to s.ocrChars[i.pid]?.joinToString(",")) }))
    }
    Unit
}
