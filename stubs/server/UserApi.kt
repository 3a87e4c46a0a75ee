// Stand-in for the app's server: sign-in, account, kids, options and the start-up endpoints.
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tortetra.network.constant.NetWorkConstant
import java.time.LocalDate

private const val MOBILE = "^1[3-9]\\d{9}$"

fun Store.child(kid: Kid): Map<String, Any?> {
    val province = seed.arr("areas").firstOrNull { it.s("code") == kid.provinceCode }
    val city = province.arr("children").firstOrNull { it.s("code") == kid.cityCode }
    return obj("kidId" to kid.id, "nickname" to kid.nickname, "avatarUrl" to kid.avatarUrl, "grade" to kid.grade,
        "gradeText" to gradeText(kid.grade), "sex" to kid.sex,
        "vipState" to when { isVip(kid) -> "active"; kid.vipEnd != null -> "expired"; else -> "none" },
        "vipEndDate" to kid.vipEnd?.toString(), "vipType" to 1,
        "provinceCode" to kid.provinceCode, "provinceName" to province?.s("name"),
        "cityCode" to kid.cityCode, "cityName" to city?.s("name"))
}

fun Store.userBean(user: User, hasOtherKids: Int = 0, kidsOf: User = user): Map<String, Any?> = obj(
    "userId" to user.id.takeIf { user.mobile != null }, "authToken" to user.token, "mobileText" to user.mobile,
    "deviceId" to user.deviceId, "kidsList" to kidsOf.kids.mapNotNull { kids[it] }.map { child(it) },
    "needBind" to (user.mobile == null), "hasSetPasscode" to if (user.passcode != null) 1 else 0,
    "hasOtherKids" to hasOtherKids)

private fun Store.moveKids(from: User, to: User, only: Collection<String> = from.kids.toList()) {
    only.filter { it in from.kids }.forEach { id -> from.kids.remove(id); to.kids.add(id); kids[id]?.userId = to.id }
}

private fun Store.removeKid(user: User, id: String) {
    user.kids.remove(id)
    kids.remove(id)
    sessions.values.removeIf { it.kidId == id }
    mistakes.values.removeIf { it.kidId == id }
    plans.values.removeIf { it.kidId == id }
}

fun registerUserApi(store: Store, r: MutableMap<String, Handler>) = with(store) {
    fun sendCode(purpose: String, c: Call): Any {
        val mobile = c.str("mobile")
        if (!mobile.matches(Regex(MOBILE))) throw ApiError("1002", "手机号格式不正确")
        issueCode(purpose, mobile)
        return obj("message" to "验证码已发送")
    }
    r["api/app/v1/user/sendCode"] = { sendCode("signIn", it) }
    r["api/app/v1/user/bind/send/code"] = { sendCode("signIn", it) }

    r["api/app/v1/user/signIn"] = { c ->
        val mobile = c.str("mobile")
        checkCode("signIn", mobile, c.str("code"))
        val device = userOf(Call(c.path, JsonObject(), mapOf("device-id" to c.header("device-id")), c.host))
        val account = users.values.firstOrNull { it.mobile == mobile }
            ?: User(newId("u"), mobile, c.header("device-id")).also { users[it.id] = it }
        account.token = newId("t") + newId("")
        when {
            device.kids.isEmpty() -> userBean(account)
            account.kids.isEmpty() -> { moveKids(device, account); userBean(account) }
            else -> userBean(account, hasOtherKids = 1)   // the app asks how to merge: signInMergeKids
        }
    }

    r["api/app/v1/user/signInMergeKids"] = { c ->
        val account = users.values.firstOrNull { it.token != null && it.token == c.str("authToken") && it.id == c.str("existingUserId") }
            ?: throw ApiError("1001", "登录已失效，请重新登录")
        val device = users.values.firstOrNull { it.mobile == null && it.deviceId == c.header("device-id") }
        val deleted = c.list("deletedKidIds").flatMap { it.split(',') }.map { it.trim() }.toSet()
        if (device != null) when (c.str("action")) {
            "keep_existing" -> device.kids.toList().forEach { removeKid(device, it) }
            "keep_current" -> { account.kids.toList().forEach { removeKid(account, it) }; moveKids(device, account) }
            else -> {
                deleted.forEach { id -> listOf(device, account).firstOrNull { id in it.kids }?.let { removeKid(it, id) } }
                if (device.kids.size + account.kids.size > 3) throw ApiError("409", "孩子数量超过上限，请先删除")
                moveKids(device, account)
            }
        }
        userBean(account)
    }

    r["api/app/v1/user/info"] = { c -> userBean(userOf(c)) }
    r["api/app/v1/kid/list"] = { c -> userOf(c).kids.mapNotNull { kids[it] }.map { child(it) } }

    r["api/app/v1/kid/nickname/check"] = { c ->
        val name = c.str("nickname")
        if (name.isBlank()) throw ApiError("1002", "昵称不能为空")
        obj("sensitive" to seed.arr("sensitiveWords").any { name.contains(it.asString) })
    }

    r["api/app/v1/kid/add"] = { c ->
        val user = userOf(c)
        val name = c.str("nickname").trim()
        if (name.isEmpty()) throw ApiError("1002", "昵称不能为空")
        if (user.kids.size >= 3) throw ApiError("1005", "最多添加3个孩子")
        val kid = Kid(newId("k"), user.id, name, c.int("sex", 1), c.int("grade", 1))
        kid.provinceCode = c.str("provinceCode").ifEmpty { null }
        kid.cityCode = c.str("cityCode").ifEmpty { null }
        kids[kid.id] = kid
        user.kids.add(kid.id)
        obj("kidId" to kid.id, "kids" to user.kids.mapNotNull { kids[it] }.map { child(it) })
    }

    r["api/app/v1/kid/survey"] = { c ->
        val kid = kidOf(c)
        kid.survey = c.body
        listOf("chinese" to 1, "math" to 2, "english" to 3).forEach { (key, subject) ->
            val info = c.obj(key) ?: return@forEach
            val book = book(info.s("textbook")) ?: return@forEach
            kid.textbook[subject] = book.s("id")
            val unit = info.s("unit").substringBefore('-').toIntOrNull()
            kid.units[subject] = book.arr("units").map { it.i("id") }.filter { unit == null || it == unit }.take(1).toMutableList()
        }
        null
    }

    r["api/app/v1/kid/remove"] = { c ->
        val user = userOf(c)
        removeKid(user, kidOf(c).id)
        user.kids.mapNotNull { kids[it] }.map { child(it) }
    }

    r["api/app/v1/kid/edit"] = { c ->
        val kid = kidOf(c)
        if (c.has("nickname")) kid.nickname = c.str("nickname").trim().ifEmpty { throw ApiError("1002", "昵称不能为空") }
        if (c.has("sex")) kid.sex = c.int("sex")
        if (c.has("grade") && c.int("grade") != kid.grade) {
            kid.grade = c.int("grade"); kid.textbook.clear(); kid.units.clear()
        }
        if (c.has("provinceCode")) kid.provinceCode = c.str("provinceCode")
        if (c.has("cityCode")) kid.cityCode = c.str("cityCode")
        child(kid)
    }

    r["api/app/v1/kid/avatar/set"] = { c ->
        val kid = kidOf(c)
        kid.avatar = c.body
        val image = c.str("base64Image")
        if (image.isNotEmpty()) kid.avatarUrl = if (image.startsWith("data:")) image else "data:image/png;base64,$image"
        kid.avatarUrl
    }

    r["api/app/v1/enums/common/list"] = { _ ->
        fun kv(key: String) = seed.arr(key).mapIndexed { i, v -> obj("key" to i + 1, "value" to v.asString) }
        obj("subject" to kv("subjects"), "grade" to kv("grades"), "correctRate" to kv("correctRates"),
            "learningIssued" to kv("learningIssues"), "area" to seed.get("areas"))
    }

    r["api/app/v1/enums/lesson/list"] = { c ->
        val list = books(c.int("subject", 1), c.int("grade", 1)).filter { c.int("semester") == 0 || it.i("semester") == c.int("semester") }
        obj("textbook" to list.map { bookInfo(it) },
            "unit" to list.firstOrNull().arr("units").map { obj("key" to it.i("id"), "value" to it.s("name")) },
            "lesson" to list.map { b -> obj("key" to b.s("id"), "value" to b.arr("units").map { u ->
                obj("key" to u.s("name"), "value" to u.arr("lessons").map { lessonInfo(b, u.asJsonObject, it.asJsonObject) })
            }) })
    }

    r["api/app/v1/update/check"] = { c ->
        val latest = seed.getAsJsonObject("latestVersion")
        val newer = latest.i("code") > c.int("currentVersionCode")
        obj("hasUpdate" to newer, "homePopup" to newer, "updateRequired" to (newer && latest.i("minCode") > c.int("currentVersionCode")),
            "latestVersionCode" to latest.i("code"), "latestVersionName" to latest.s("name"),
            "updateContent" to latest.s("notes"), "downloadUrl" to if (newer) "http://${c.host}/media/app.apk" else null,
            "updateTitle" to latest.s("name"), "updateMessage" to latest.s("notes"), "changelog" to latest.s("notes"),
            "fileSize" to 0L, "fileMd5" to null, "minOsVersion" to "7.0", "releaseNotesUrl" to null, "rolloutPercentage" to 100)
    }

    r["api/app/v1/risk/device/report"] = { c ->
        if (c.str("data").isEmpty()) throw ApiError("1002", "缺少上报数据")
        val report = decryptDeviceReport(c.str("data")) ?: throw ApiError("1002", "上报数据无法解密")
        val token = newId("s").also { deviceReports[it] = report }
        obj("sessionToken" to token, "expiresIn" to 3600L)
    }

    r["api/app/v1/vip/free-campaign/popup"] = { c ->
        kidOf(c)
        // The stand-in runs no free VIP campaign, so there is never a campaign pop-up.
        obj("showPopup" to false, "popupType" to 0, "status" to 0, "title" to null, "subtitle" to null,
            "buttonText" to null, "freeCampaignUrl" to null)
    }
    r["api/app/v1/vip/free-campaign/kid-viewed"] = { c -> kidOf(c).campaignViewed = true; null }
    r["api/app/v1/vip/free-campaign/page-popup"] = { c ->
        val user = userOf(c)
        user.kids.mapNotNull { kids[it] }.forEach { it.guides.add(c.int("pageType")) }
        obj()
    }
    r["api/app/v1/vip/free-campaign/page-popup/status"] = { c ->
        val seen = userOf(c).kids.mapNotNull { kids[it] }.flatMap { it.guides }.toSet()
        obj("dailyPractice" to (1 in seen), "studyPlan" to (2 in seen), "mistakeNotebook" to (3 in seen), "parentCenter" to (4 in seen))
    }

    r["api/app/v1/badge/my"] = { c ->
        val kid = kidOf(c)
        seed.arr("badges").map { badge(kid, it.asJsonObject) }
    }

    // ---- passcode and identity checks for the parent area ----
    r["api/app/v1/settings/passcode/check"] = { c ->
        val user = userOf(c)
        if (user.passcode == null) throw ApiError("1006", "尚未设置家长密码")
        if (user.passcode != c.str("passCode")) throw ApiError("1007", "密码错误")
        true
    }
    r["api/app/v1/settings/passcode/set"] = { c ->
        val user = userOf(c)
        val code = c.str("passCode")
        if (!code.matches(Regex("^\\d{4}$"))) throw ApiError("1002", "密码须为4位数字")
        if (user.passcode != null && verified.remove(user.id) == null) throw ApiError("1008", "请先验证手机号")
        user.passcode = code
        true
    }
    fun boundMobile(c: Call): Pair<User, String> {
        val user = userOf(c)
        return user to (user.mobile ?: throw ApiError("1009", "请先绑定手机号"))
    }
    r["api/app/v1/user/verify/sendCode"] = { c -> val (_, m) = boundMobile(c); issueCode("verify", m); obj("message" to "验证码已发送") }
    r["api/app/v1/user/verify/validateCode"] = { c ->
        val (user, m) = boundMobile(c)
        checkCode("verify", m, c.str("code"))
        verified[user.id] = newId("v")
        true
    }
    r["api/app/v1/user/cancel/sendCode"] = { c -> val (_, m) = boundMobile(c); issueCode("cancel", m); obj("message" to "验证码已发送") }
    r["api/app/v1/user/cancel"] = { c ->
        val (user, m) = boundMobile(c)
        checkCode("cancel", m, c.str("code"))
        user.kids.toList().forEach { removeKid(user, it) }
        users.remove(user.id)
        true
    }
    Unit
}

fun Store.bookInfo(b: JsonObject) = obj("name" to b.s("name"), "nameCode" to b.s("code"), "coverImageUrl" to "",
    "textbookId" to b.s("id"), "revision" to b.s("revision"), "grade" to b.i("grade"), "subject" to b.i("subject"),
    "semester" to b.i("semester"))

fun Store.lessonInfo(b: JsonObject, u: JsonObject, l: JsonObject): Map<String, Any?> {
    val lessonItems = items.filter { it.book === b && it.lessonId == l.i("id") }
    val custom = customWords.values.count { it.s("textbookId") == b.s("id") && it.s("unit") in setOf("${u.i("id")}", "${u.i("id")}-${l.i("id")}") }
    return obj("unitId" to u.i("id"), "lessonId" to l.i("id"), "name" to l.s("name"), "unitName" to u.s("name"),
        "combineId" to "${u.i("id")}-${l.i("id")}", "combineName" to "${u.s("name")} ${l.s("name")}",
        "count" to lessonItems.size, "chnWordCount" to lessonItems.count { it.kind == "items" && b.i("subject") == 1 },
        "chnPhraseCount" to lessonItems.count { it.kind == "words" }, "chnCustomPhraseCount" to custom,
        "chnIndieWordCount" to lessonItems.count { it.kind == "items" && b.i("subject") == 1 })
}

fun today(): LocalDate = LocalDate.now()

/**
 * The app's DeviceReportEncryption undone: Base64 of a 12-byte IV and the AES-256-GCM ciphertext, under the key the
 * run sets in NetWorkConstant.DEVICE_REPORT_KEY_PROPERTY. Null for data that does not decrypt under it.
 */
fun decryptDeviceReport(data: String): JsonObject? = runCatching {
    val key = java.util.Base64.getDecoder().decode(System.getProperty(NetWorkConstant.DEVICE_REPORT_KEY_PROPERTY))
    val bytes = java.util.Base64.getDecoder().decode(data)
    val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.GCMParameterSpec(128, bytes, 0, 12))
    JsonParser.parseString(String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)).asJsonObject
}.getOrNull()
