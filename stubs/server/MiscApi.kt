// Stand-in for the app's server: VIP goods and orders (never paid here), VIP codes (always refused),
// settings pages, feedback, custom words, learning progress, reports and a plain OCR stand-in.
package stubs.server

import com.google.gson.JsonObject
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.abs

private val SUBJECT_KEYS = mapOf(1 to "chinese", 2 to "math", 3 to "english")

fun Store.progress(kid: Kid, subject: Int): Map<String, Any?>? {
    val book = bookOf(kid, subject) ?: return null
    val units = kid.units[subject].orEmpty().ifEmpty { listOf(book.arr("units").first().i("id")) }
    return obj("grade" to book.i("grade"), "textbookId" to book.s("id"), "textbookName" to book.s("name"),
        "currentUnitSummary" to book.arr("units").filter { it.i("id") in units }.joinToString("、") { it.s("name") },
        "currentUnits" to (kid.lessons[subject] ?: book.arr("units").filter { it.i("id") in units }
            .flatMap { u -> u.arr("lessons").map { "${u.i("id")}-${it.i("id")}" } }), "currentTextbookId" to book.s("id"), "currentUnit" to units.first().toString())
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
        // the parts of one character (川, 八) stand apart: they are joined while the whole is about as wide as the line is high
        runs(image.width) { x -> line.any { dark(x, it) } }.fold(mutableListOf<IntRange>()) { cols, col ->
            cols.apply { if (isNotEmpty() && col.last - last().first <= line.count() * 6 / 5) this[size - 1] = last().first..col.last else add(col) }
        }.map { col -> intArrayOf(col.first, line.first, col.last, line.last) }
    }
}

/** The ink density of [box] in [image] on a 16×16 grid laid over the ink's own bounds. */
private fun shape(image: BufferedImage, box: IntArray): FloatArray {
    val ink = (box[1]..box[3]).flatMap { y -> (box[0]..box[2]).filter { x -> (image.getRGB(x, y) and 255) < 110 }.map { x -> x to y } }
    val x0 = ink.minOf { it.first }; val y0 = ink.minOf { it.second }
    val w = ink.maxOf { it.first } - x0 + 1; val h = ink.maxOf { it.second } - y0 + 1
    return FloatArray(256).also { grid -> ink.forEach { (x, y) -> grid[(y - y0) * 16 / h * 16 + (x - x0) * 16 / w] += 256f / (w * h) } }
}

/** A CJK font for the printed shapes, where the runtime carries one (Robolectric's native graphics do); else none. */
private val glyphFont: Font? by lazy {
    Store::class.java.getResourceAsStream("/fonts/NotoSansCJK-Regular.ttc")?.use { Font.createFonts(it) }
        ?.let { fonts -> fonts.firstOrNull { it.fontName.contains(" SC") } ?: fonts.first() }?.deriveFont(64f)
}
private val glyphs = HashMap<Char, FloatArray>()

/** Plain stand-in for handwriting recognition: the printed character of [candidates] nearest to the ink, or "" without a font. */
private fun recognise(image: BufferedImage, box: IntArray, candidates: Collection<Char>): String {
    val font = glyphFont ?: return ""
    val ink = shape(image, box)
    return candidates.minByOrNull { c ->
        val glyph = synchronized(glyphs) { glyphs.getOrPut(c) {
            val img = BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 80, 80); color = Color.BLACK; this.font = font; drawString("$c", 8, 68) }
            shape(img, intArrayOf(0, 0, 79, 79))
        } }
        glyph.indices.sumOf { abs(glyph[it] - ink[it]).toDouble() }
    }?.toString().orEmpty()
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
    // The WeChat branch returns a pay request with an empty appId, partnerId and sign. The Alipay
    // branch returns only out_trade_no and total_amount, with no app_id or sign. The public WeChat
    // and Alipay payment SDKs expect these fields to be filled in and signed, so an app cannot
    // complete payment with these orders.
    r["api/app/v1/pay/create"] = { c ->
        val user = userOf(c)
        if (user.mobile == null) throw ApiError("1009", "请先绑定手机号")
        val goodsId = c.str("goodsId").substringBefore('-').toIntOrNull()
        val goods = seed.arr("goods").firstOrNull { it.i("goodsId") == goodsId }?.asJsonObject ?: throw ApiError("4001", "商品不存在")
        val kidIds = if (c.str("kidId").isEmpty()) user.kids.toList() else listOf(kidOf(c).id)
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
    r["api/app/v1/vip/order/list"] = { c ->
        val user = userOf(c)
        obj("list" to orders.values.filter { o -> o.kidId.split(',').any { it in user.kids } }.reversed().map { o ->
            obj("orderId" to o.id, "packageType" to o.goods.s("name"), "payStatusText" to if (o.paid) "已支付" else "待支付",
                "payTypeText" to if (o.payType == 2) "支付宝" else "微信支付", "purchaseDuration" to "${o.goods.i("days")}天",
                "validPeriod" to o.paidAt?.let { "$it 至 ${it.plusDays(o.goods.i("days") - 1L)}" }.orEmpty(),
                "payTime" to o.paidAt?.toString().orEmpty(), "paidAmountText" to if (o.paid) "¥${o.goods.s("price")}" else "¥0.00")
        })
    }
    // The stand-in records no refunds.
    r["api/app/v1/vip/refund/list"] = { c -> userOf(c); obj("list" to emptyList<Any>()) }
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
        c.body.arr("subjectList").map { it.asJsonObject }.forEach { p ->
            val s = p.i("subject")
            if (s == 2) {
                val known = items.filter { it.subject == 2 }.map { it.knowledge() }.toSet()
                kid.mathKnowledge.clear(); kid.mathKnowledge += p.arr("zsdCodes").map { it.asString }.filter { it in known }
                kid.mathExtend = p.get("enableExtend")?.asBoolean == true
                if (kid.mathKnowledge.isNotEmpty()) bookOf(kid, 2)?.let { kid.textbook[2] = it.s("id") }   // the catalog's book: maths has progress
                return@forEach
            }
            if (s !in SUBJECT_KEYS || p.s("textbookId").isEmpty()) return@forEach
            val b = book(p.s("textbookId"))?.takeIf { it.i("subject") == s } ?: throw ApiError("1010", "教材不存在")
            val valid = b.arr("units").flatMap { u -> u.arr("lessons").map { "${u.i("id")}-${it.i("id")}" } }
            val chosen = p.arr("unitList").map { it.asString }.filter { it in valid }.distinct()
            kid.textbook[s] = b.s("id")
            kid.lessons[s] = chosen.toMutableList()
            kid.units[s] = chosen.map { it.substringBefore('-').toInt() }.distinct().toMutableList()
        }
        SUBJECT_KEYS.entries.associate { (s, k) -> k to progress(kid, s) }
    }
    r["api/app/v1/kid/progress/reset"] = { c ->
        val kid = kidOf(c)
        val subjects = if (c.int("subject") in SUBJECT_KEYS) listOf(c.int("subject")) else SUBJECT_KEYS.keys.toList()
        val b = book(c.str("textbookId"))
        if (c.str("textbookId").isNotEmpty() && (subjects.size > 1 || b?.i("subject") != subjects[0])) throw ApiError("1010", "教材不存在")
        subjects.forEach { s ->
            if (b != null) kid.textbook[s] = b.s("id") else kid.textbook.remove(s)
            kid.units.remove(s); kid.lessons.remove(s)
            if (s == 2) { kid.mathKnowledge.clear(); kid.mathExtend = false }
        }
        SUBJECT_KEYS.entries.associate { (s, k) -> k to progress(kid, s) }
    }
    r["api/app/v1/kid/progress/math/knowledge/catalog"] = { c ->
        val kid = kidOf(c)
        val book = bookOf(kid, 2)
        obj("textbookId" to book?.s("id"), "textbookName" to book?.s("name"), "groups" to listOfNotNull(book).map { b ->
            obj("grade" to b.i("grade"), "semester" to b.i("semester"), "knowledgePoints" to
                items.filter { it.book === b }.map { it.knowledge() }.distinct().map { k -> obj("zsdCode" to k, "zsdName" to k, "status" to 0) })
        })
    }
    r["api/app/v1/kid/progress/math/knowledge/selection"] = { c ->
        val kid = kidOf(c)
        obj("enableExtend" to kid.mathExtend, "zsdCodes" to kid.mathKnowledge.toList())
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
        // the weak points: per knowledge point, the items practised and still wrong
        val groups = items.filter { it.book === book && mistakes["${kid.id}:${it.pid}"]?.fixed == false }.groupBy { it.knowledge() }.map { (k, list) ->
            obj("groupName" to k, "groupCode" to k, "items" to list.map { obj("content" to it.text(), "description" to k, "sampleQuestion" to it.text()) })
        }
        obj("totalCount" to groups.sumOf { (it["items"] as List<*>).size }, "groups" to groups)
    }

    // No handwriting recognition service here: boxes are found from the ink, each read as the nearest printed
    // character of the seed's Chinese words; a char's id is the picture's id, as the app crops by it.
    r["api/app/v1/ocr/match"] = { c ->
        val s = sessions[c.str("sessionId")] ?: throw ApiError("2002", "练习不存在")
        val dictation = s.questions.filter { it["ptype"] == 131 }.map { it["pid"] as String }
        val candidates = items.filter { it.subject == 1 }.flatMap { it.parts[0].toList() }.toSet()
        val lines = c.body.arr("images").flatMap { img ->
            val bytes = Base64.getMimeDecoder().decode(img.s("base64String").substringAfter("base64,"))
            val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw ApiError("2004", "图片无法识别")
            inkBoxes(image).map { line -> Triple(img.s("id"), image, line) }
        }
        obj("results" to lines.mapIndexedNotNull { n, (imageId, image, boxes) ->
            val pid = dictation.getOrNull(n) ?: return@mapIndexedNotNull null
            obj("pid" to pid, "chars" to boxes.map { b ->
                obj("id" to imageId, "character" to recognise(image, b, candidates), "direction" to 0, "location" to obj(
                    "topLeft" to obj("x" to b[0], "y" to b[1]), "topRight" to obj("x" to b[2], "y" to b[1]),
                    "rightBottom" to obj("x" to b[2], "y" to b[3]), "leftBottom" to obj("x" to b[0], "y" to b[3])))
            })
        })
    }
    registerNotebookApi(store, r)
}
