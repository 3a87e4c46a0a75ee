// Stand-in for the app's server: VIP goods and orders (never paid here), VIP codes (always refused),
// settings pages, feedback, custom words, learning progress, reports and a plain OCR stand-in.
package stubs.server

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

private val SUBJECT_KEYS = mapOf(1 to "chinese", 2 to "math", 3 to "english")

fun Store.progress(kid: Kid, subject: Int): Map<String, Any?>? {
    val book = bookOf(kid, subject) ?: return null
    val units = kid.units[subject].orEmpty().ifEmpty { listOf(book.arr("units").first().i("id")) }
    return obj("grade" to book.i("grade"), "textbookId" to book.s("id"), "textbookName" to book.s("name"),
        "currentUnitSummary" to book.arr("units").filter { it.i("id") in units }.joinToString("、") { it.s("name") },
        "currentUnits" to units.map { it.toString() }, "currentTextbookId" to book.s("id"), "currentUnit" to units.first().toString())
}

/** Finds the lines and the character boxes of the ink in [image] by dark-pixel projections. */
private fun inkBoxes(image: java.awt.image.BufferedImage): List<List<IntArray>> {
    fun dark(x: Int, y: Int) = image.getRGB(x, y).let { ((it shr 16 and 255) + (it shr 8 and 255) + (it and 255)) / 3 < 110 }
    fun runs(n: Int, hit: (Int) -> Boolean): List<IntRange> {
        val out = mutableListOf<IntRange>()
        var start = -1
        for (i in 0..n) {
            val h = i < n && hit(i)
            if (h && start < 0) start = i
            if (!h && start >= 0) { out += start until i; start = -1 }
        }
        return out.filter { it.count() > 2 }
    }
    return runs(image.height) { y -> (0 until image.width).any { dark(it, y) } }.map { line ->
        runs(image.width) { x -> line.any { dark(x, it) } }.map { col -> intArrayOf(col.first, line.first, col.last, line.last) }
    }
}

fun registerMiscApi(store: Store, r: MutableMap<String, Handler>) = with(store) {
    r["api/app/v1/vip/goods/list"] = { c ->
        userOf(c)
        fun goods(buyType: Int) = seed.arr("goods").map { g ->
            val price = (g.s("price").toDouble() * buyType * 100).toInt()
            obj("goodsId" to "${g.i("goodsId")}-$buyType", "goodsName" to g.s("name"), "promotionText" to "", "buyType" to buyType,
                "payPrice" to price, "iapId" to null, "priceText" to "¥%.2f".format(price / 100.0),
                "originPriceText" to "¥%.2f".format(g.s("originalPrice").toDouble() * buyType),
                "perDayPriceText" to "¥%.2f/天".format(price / 100.0 / g.i("days")), "benefitText" to "${g.i("days")}天会员")
        }
        obj("single" to goods(1), "family" to goods(2))
    }
    r["api/app/v1/pay/methods"] = { _ -> seed.arr("payMethods").map { it.i("payType") }.let { obj("wechatShow" to (1 in it), "alipayShow" to (2 in it)) } }
    r["api/app/v1/pay/create"] = { c ->
        val user = userOf(c)
        if (user.mobile == null) throw ApiError("1009", "请先绑定手机号")
        val (goodsId, buyType) = c.str("goodsId").split('-').let { it[0].toIntOrNull() to (it.getOrNull(1)?.toIntOrNull() ?: 1) }
        val goods = seed.arr("goods").firstOrNull { it.i("goodsId") == goodsId }?.asJsonObject ?: throw ApiError("4001", "商品不存在")
        val kidIds = if (c.str("kidId").isEmpty() || buyType == 2) user.kids.toList() else listOf(kidOf(c).id)
        val order = Order(newId("o"), kidIds.joinToString(","), goods, c.int("payType"))
        orders[order.id] = order
        if (order.payType == 2) obj("orderId" to order.id, "result" to "out_trade_no=${order.id}&total_amount=${goods.s("price")}")
        else obj("orderId" to order.id, "wxFreeResult" to null, "result" to obj("appId" to "", "partnerId" to "", "prepayId" to order.id,
            "packageValue" to "Sign=WXPay", "nonceStr" to newId(""), "sign" to "", "timeStamp" to (System.currentTimeMillis() / 1000).toString()))
    }
    r["api/app/v1/pay/query"] = { c ->
        userOf(c)
        (orders[c.str("orderId")] ?: throw ApiError("4002", "订单不存在")).paid
    }
    r["api/app/v1/vip/record/list"] = { c ->
        val user = userOf(c)
        obj("list" to orders.values.filter { o -> o.paid && o.kidId.split(',').any { it in user.kids } }.map { o ->
            obj("packageType" to o.goods.s("name"), "grantDaysText" to "${o.goods.i("days")}天", "openTime" to today().toString(),
                "openSource" to if (o.payType == 2) "支付宝" else "微信支付", "grantDetail" to o.kidId.split(',').mapNotNull { kids[it]?.nickname }.joinToString("、"))
        })
    }
    // A VIP/invite code is a licence key: the stand-in accepts none.
    r["api/app/v1/invite/code/use"] = { c -> userOf(c); throw ApiError("4003", "兑换码无效") }

    r["api/app/v1/about/copyright"] = { _ -> obj("copyright" to seed.s("copyright")) }
    r["api/app/v1/help/stafflist"] = { _ -> seed.get("staff") }
    fun message(c: Call, kind: String): Boolean {
        if (c.str("content").isBlank()) throw ApiError("1002", "内容不能为空")
        messages += c.body.deepCopy().apply { addProperty("kind", kind); addProperty("userId", userOf(c).id) }
        return true
    }
    r["api/app/v1/feedback/submit"] = { message(it, "feedback") }
    r["api/app/v1/accusation/submit"] = { message(it, "accusation") }
    r["api/app/v1/textbook/upload"] = { c ->
        if (c.str("coverBase64").isEmpty()) throw ApiError("1002", "请上传教材封面")
        uploads += c.body.deepCopy()
        true
    }

    r["api/app/v1/enums/textbook/lesson"] = { c ->
        val b = book(c.str("textbookId")) ?: throw ApiError("1010", "教材不存在")
        bookInfo(b) + obj("units" to b.arr("units").map { u ->
            obj("unitName" to u.s("name"), "lessons" to u.arr("lessons").map { lessonInfo(b, u.asJsonObject, it.asJsonObject) })
        })
    }
    r["api/app/v1/kid/progress/current/listall"] = { c ->
        val kid = kidOf(c)
        SUBJECT_KEYS.entries.associate { (s, k) -> k to progress(kid, s) }
    }
    r["api/app/v1/kid/progress/current/summary"] = { c ->
        val kid = kidOf(c)
        progress(kid, c.int("subject", book(c.str("textbookId"))?.i("subject") ?: 1))
    }
    r["api/app/v1/kid/progress/update/all"] = { c ->
        val kid = kidOf(c)
        SUBJECT_KEYS.forEach { (s, k) ->
            val p = c.obj(k) ?: return@forEach
            val b = book(p.s("textbookId")) ?: throw ApiError("1010", "教材不存在")
            kid.textbook[s] = b.s("id")
            val valid = b.arr("units").map { it.i("id") }
            kid.units[s] = Call("", p, emptyMap(), "").let { it.ints("currentUnits").ifEmpty { it.ints("unitIdList") } }.filter { it in valid }.toMutableList()
        }
        SUBJECT_KEYS.entries.associate { (s, k) -> k to progress(kid, s) }
    }
    r["api/app/v1/kid/progress/reset"] = { c ->
        val kid = kidOf(c)
        kid.textbook.clear(); kid.units.clear(); kid.mathKnowledge.clear()
        SUBJECT_KEYS.entries.associate { (s, k) -> k to progress(kid, s) }
    }
    r["api/app/v1/kid/progress/math/knowledge/catalog"] = { c ->
        val kid = kidOf(c)
        val book = bookOf(kid, 2)
        items.filter { it.book === book }.groupBy { it.unitName }.map { (unit, list) ->
            obj("name" to unit, "children" to list.map { it.knowledge() }.distinct().map { k ->
                obj("code" to k, "name" to k, "selected" to (k in kid.mathKnowledge)) })
        }
    }
    r["api/app/v1/kid/progress/math/knowledge/selection"] = { c ->
        val kid = kidOf(c)
        kid.mathKnowledge.clear(); kid.mathKnowledge += c.list("codes").ifEmpty { c.list("knowledgeCodes") }
        kid.mathKnowledge.toList()
    }

    r["api/app/v1/custom/chinese/unit/phrases"] = { c ->
        val kid = kidOf(c)
        val unit = c.str("unit")   // a lesson's combine id "unit-lesson", or a unit id
        val mine = customWords.entries.filter { it.value.s("kidId") == kid.id && it.value.s("textbookId") == c.str("textbookId") && it.value.s("unit") == unit }
        val seedItems = items.filter { it.book.s("id") == c.str("textbookId") && unit in setOf("${it.unitId}", "${it.unitId}-${it.lessonId}") && it.subject == 1 }
        obj("unitId" to unit, "words" to seedItems.filter { it.kind == "items" }.map { it.parts[0] },
            "textbookPhrases" to seedItems.filter { it.kind == "words" }.map { it.parts[0] },
            "phrases" to mine.map { obj("pid" to it.key, "content" to it.value.s("content")) })
    }
    r["api/app/v1/custom/chinese/add"] = { c ->
        val kid = kidOf(c)
        val words = c.str("content").split(Regex("[\\s,，、]+")).filter { it.isNotBlank() }
        if (words.isEmpty() || words.any { w -> !w.all { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN } })
            throw ApiError("1002", "请输入汉字词语")
        words.map { w ->
            val id = newId("cw")
            customWords[id] = JsonObject().apply { addProperty("kidId", kid.id); addProperty("textbookId", c.str("textbookId"))
                addProperty("unit", c.str("unit")); addProperty("content", w) }
            obj("pid" to id, "content" to w)
        }
    }
    r["api/app/v1/custom/chinese/remove"] = { c ->
        val kid = kidOf(c)
        customWords[c.str("pid")]?.takeIf { it.s("kidId") == kid.id } ?: throw ApiError("1011", "词语不存在")
        customWords.remove(c.str("pid")) != null
    }

    r["api/app/v1/reports/brief"] = { c ->
        val kid = kidOf(c)
        val subjects = if (c.has("subject")) listOf(c.int("subject")) else listOf(1, 2, 3)
        subjects.map { s ->
            val done = sessions.values.filter { it.kidId == kid.id && it.subject == s && it.submitted != null }
            val results = done.flatMap { it.results.values }
            obj("subject" to s, "subjectName" to SUBJECT_NAMES[s], "sessionCount" to done.size, "questionCount" to results.size,
                "correctRate" to if (results.isEmpty()) 0 else results.count { it == 1 } * 100 / results.size,
                "duration" to done.sumOf { it.duration }, "mistakeCount" to openMistakes(kid.id, s).size, "continueDays" to streak(kid.id))
        }.let { if (c.has("subject")) it.first() else obj("kidId" to kid.id, "subjects" to it) }
    }
    r["api/app/v1/card/word/detail"] = { c ->
        kidOf(c)
        val item = items.firstOrNull { it.pid == c.str("tempSessionId") || it.parts[0] == c.str("word") } ?: throw ApiError("1012", "卡片不存在")
        obj("word" to item.parts[0], "pinyin" to item.parts.getOrNull(1), "strokeCount" to item.parts.getOrNull(2)?.toIntOrNull(),
            "radical" to item.parts.getOrNull(3), "structure" to item.parts.getOrNull(4), "speechUrl" to speechUrl(c.host, item),
            "phrases" to items.filter { it.book === item.book && it.kind == "words" && it.parts[0].contains(item.parts[0]) }.map { it.parts[0] })
    }
    r["api/app/v2/reports/mastery/list"] = { c ->
        val kid = kidOf(c)
        val subject = c.int("subject", 1)
        val book = bookOf(kid, subject)
        items.filter { it.book === book }.groupBy { it.knowledge() }.map { (k, list) ->
            val seen = list.flatMap { i -> sessions.values.filter { it.kidId == kid.id }.mapNotNull { it.results[i.pid] } }
            obj("knowledgePoint" to k, "name" to k, "total" to list.size, "practiced" to seen.size,
                "masteryRate" to if (seen.isEmpty()) 0 else seen.count { it == 1 } * 100 / seen.size)
        }
    }

    // No handwriting recognition is available here: boxes are found from the ink, characters stay unrecognised.
    r["api/app/v1/ocr/match"] = { c ->
        val s = sessions[c.str("sessionId")] ?: throw ApiError("2002", "练习不存在")
        val dictation = s.questions.filter { it["ptype"] == 131 }.map { it["pid"] as String }
        val lines = c.body.arr("images").flatMap { img ->
            val bytes = Base64.getMimeDecoder().decode(img.s("base64String").substringAfter("base64,"))
            val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw ApiError("2004", "图片无法识别")
            inkBoxes(image).map { line -> img.s("id") to line }
        }
        obj("results" to lines.mapIndexedNotNull { n, (imageId, boxes) ->
            val pid = dictation.getOrNull(n) ?: return@mapIndexedNotNull null
            obj("pid" to pid, "chars" to boxes.mapIndexed { i, b ->
                obj("id" to "$imageId-$n-$i", "character" to "", "direction" to 0, "location" to obj(
                    "topLeft" to obj("x" to b[0], "y" to b[1]), "topRight" to obj("x" to b[2], "y" to b[1]),
                    "rightBottom" to obj("x" to b[2], "y" to b[3]), "leftBottom" to obj("x" to b[0], "y" to b[3])))
            })
        })
    }
    registerNotebookApi(store, r)
}
