// Stand-in for the app's server: the in-memory store of users, kids, codes, sessions, mistakes,
// plans and orders, and the seed data (textbooks, lessons, words, characters, maths items).
package stubs.server

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.LocalDate
import java.util.UUID

class User(val id: String, var mobile: String?, val deviceId: String?) {
    var token: String? = null
    var passcode: String? = null
    val kids = mutableListOf<String>()
}

class Kid(val id: String, var userId: String, var nickname: String, var sex: Int, var grade: Int) {
    var provinceCode: String? = null
    var cityCode: String? = null
    var avatarUrl = ""
    var avatar: JsonObject? = null
    var vipEnd: LocalDate? = null
    var campaignViewed = false
    var survey: JsonObject? = null
    val textbook = HashMap<Int, String>()            // subject -> textbookId
    val units = HashMap<Int, MutableList<Int>>()      // subject -> current unit ids
    val mathKnowledge = mutableListOf<String>()
    var mathExtend = false
    val lessons = HashMap<Int, MutableList<String>>() // subject -> chosen lessons ("unitId-lessonId")
    val regular = HashMap<Int, JsonObject>()          // subject -> daily plan settings
    var englishTypes: JsonObject? = null
    val guides = mutableSetOf<Int>()
}

/** One practice item from the seed: a Chinese character or word, a maths item or an English word. */
class Item(val pid: String, val subject: Int, val book: JsonObject, val unitId: Int, val unitName: String,
           val lessonId: Int, val lessonName: String, val kind: String, val parts: List<String>)

class Session(val id: String, val kidId: String, val subject: Int, val kind: String, val planId: String?,
              val questions: List<MutableMap<String, Any?>>) {
    val created: LocalDate = LocalDate.now()
    var submitted: LocalDate? = null
    var duration = 0L
    var results = mapOf<String, Int>()               // pid -> 1 right, 2 wrong, 0 unanswered
    var answers = mapOf<String, String>()
    var ocrChars = mapOf<String, List<String>>()
}

class Mistake(val kidId: String, val item: Item) {
    val dates = mutableListOf<LocalDate>()
    var kidAnswer = ""
    var fixed = false
}

class Plan(val id: String, val kidId: String, val subject: Int, val planType: Int, var planSubtype: Int, val body: JsonObject) {
    var status = 1                                    // as PLAN_RUNNING, PLAN_PAUSED, PLAN_DONE, PLAN_STOPPED
    var start: LocalDate = LocalDate.now()
    var end: LocalDate = LocalDate.now().plusDays(13)
    var intensity = 10
    var pids = listOf<String>()
    val created: LocalDate = LocalDate.now()
}

class Order(val id: String, val kidId: String, val goods: JsonObject, val payType: Int) {
    var paid = false
    var paidAt: LocalDate? = null
}

class Store(val seed: JsonObject) {
    private val random = SecureRandom()
    val users = LinkedHashMap<String, User>()
    val kids = LinkedHashMap<String, Kid>()
    private val codes = HashMap<String, String>()    // "purpose:mobile" -> code
    private val lastCodes = HashMap<String, String>()
    val sessions = LinkedHashMap<String, Session>()
    val mistakes = LinkedHashMap<String, Mistake>()   // kidId:pid
    val plans = LinkedHashMap<String, Plan>()
    val orders = LinkedHashMap<String, Order>()
    val messages = mutableListOf<JsonObject>()        // feedback and reports as received
    val uploads = mutableListOf<JsonObject>()
    val customWords = LinkedHashMap<String, JsonObject>()
    val verified = HashMap<String, String>()          // userId -> verify ticket
    val deviceReports = LinkedHashMap<String, JsonObject>() // device session token -> its decrypted risk report
    private val awarded = HashMap<String, LocalDate>() // kidId:badgeId
    private var newBadges: MutableList<Map<String, Any?>>? = null
    val items: List<Item> = seed.arr("textbooks").flatMap { b ->
        val book = b.asJsonObject
        book.arr("units").flatMap { u ->
            u.arr("lessons").flatMap { l ->
                val kinds = listOf("items", "words")
                kinds.flatMap { kind ->
                    l.arr(kind).mapIndexed { n, e ->
                        Item("${book.s("id")}-${l.i("id")}-${kind[0]}$n", book.i("subject"), book, u.i("id"), u.s("name"),
                            l.i("id"), l.s("name"), kind, e.asString.split('|'))
                    }
                }
            }
        }
    }

    fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(12)

    // ---- sign-in codes ----
    fun issueCode(purpose: String, mobile: String): String {
        val code = (100000 + random.nextInt(900000)).toString()   // six digits, as the code fields of the app take
        codes["$purpose:$mobile"] = code
        lastCodes[mobile] = code
        println("stub server: $purpose code for $mobile is $code")
        return code
    }

    fun checkCode(purpose: String, mobile: String, code: String) {
        if (code.isEmpty() || codes["$purpose:$mobile"] != code) throw ApiError("1003", "验证码错误")
        codes.remove("$purpose:$mobile")
    }

    fun lastCodeFor(mobile: String): String? = synchronized(this) { lastCodes[mobile] }

    // ---- identity ----
    fun userOf(c: Call): User {
        val token = c.header("auth-token")
        if (token.isNotEmpty()) return users.values.firstOrNull { it.token == token } ?: throw ApiError("1001", "登录已失效，请重新登录")
        val device = c.header("device-id").ifEmpty { "unknown-device" }
        return users.values.firstOrNull { it.mobile == null && it.deviceId == device }
            ?: User(newId("u"), null, device).also { users[it.id] = it }
    }

    fun kidOf(c: Call, key: String = "kidId"): Kid {
        val user = userOf(c)
        val id = c.str(key).ifEmpty { user.kids.lastOrNull().orEmpty() }
        return kids[id]?.takeIf { it.userId == user.id } ?: throw ApiError("1004", "孩子不存在")
    }

    fun isVip(kid: Kid) = kid.vipEnd?.let { !it.isBefore(LocalDate.now()) } == true

    /** Records a paid order and extends the kid's VIP. Nothing in the stand-in calls it: no payment is ever made here. */
    internal fun markOrderPaid(orderId: String) {
        val order = orders[orderId] ?: return
        if (order.paid) return
        order.paid = true
        order.paidAt = LocalDate.now()
        order.kidId.split(',').mapNotNull { kids[it] }.forEach { kid ->
            val from = kid.vipEnd?.takeIf { isVip(kid) } ?: LocalDate.now().minusDays(1)
            kid.vipEnd = from.plusDays(order.goods.i("days").toLong())
        }
    }

    // ---- seed lookups ----
    fun books(subject: Int, grade: Int): List<JsonObject> {
        val all = seed.arr("textbooks").map { it.asJsonObject }.filter { it.i("subject") == subject }
        val g = all.map { it.i("grade") }.minByOrNull { Math.abs(it - grade) } ?: return emptyList()
        return all.filter { it.i("grade") == g }
    }

    fun book(id: String): JsonObject? = seed.arr("textbooks").map { it.asJsonObject }.firstOrNull { it.s("id") == id }

    fun bookOf(kid: Kid, subject: Int): JsonObject? =
        kid.textbook[subject]?.let { book(it) } ?: books(subject, kid.grade).firstOrNull()

    fun gradeText(grade: Int): String = seed.arr("grades").getOrNull(grade - 1)?.asString ?: "${grade}年级"

    // ---- practice records ----
    fun practisedDates(kidId: String): Set<LocalDate> =
        sessions.values.filter { it.kidId == kidId }.mapNotNull { it.submitted }.toSet()

    fun streak(kidId: String): Int {
        val dates = practisedDates(kidId)
        var day = LocalDate.now().let { if (it in dates) it else it.minusDays(1) }
        var n = 0
        while (day in dates) { n++; day = day.minusDays(1) }
        return n
    }

    /** Awards the seed badges whose rule the kid now meets; new ones go out in the next envelope's extra. */
    fun awardBadges(kid: Kid) {
        val done = sessions.values.count { it.kidId == kid.id && it.submitted != null }
        val streak = streak(kid.id)
        seed.arr("badges").forEach { b ->
            val met = if (b.s("kind") == "streak") streak >= b.i("n") else done >= b.i("n")
            val key = "${kid.id}:${b.i("id")}"
            if (met && key !in awarded) {
                awarded[key] = LocalDate.now()
                (newBadges ?: mutableListOf<Map<String, Any?>>().also { newBadges = it }).add(badge(kid, b.asJsonObject))
            }
        }
    }

    fun badge(kid: Kid, b: JsonObject): Map<String, Any?> {
        val date = awarded["${kid.id}:${b.i("id")}"]
        return obj("badgeId" to b.i("id"), "badgeName" to b.s("name"), "rule" to b.s("rule"), "message" to b.s("message"),
            "badgeIconUrl" to "", "awardedDate" to date?.toString(), "awarded" to if (date != null) 1 else 0)
    }

    fun takeNewBadges(): List<Map<String, Any?>>? = newBadges.also { newBadges = null }
}
