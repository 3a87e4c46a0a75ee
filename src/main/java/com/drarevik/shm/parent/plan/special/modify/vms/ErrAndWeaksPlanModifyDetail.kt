/*
 * Rewrites plan detail JSON so the daily problem count also appears as single-choice option lists,
 * along with a daily minutes estimate. Any input it cannot use is returned unchanged.
 */
package com.drarevik.shm.parent.plan.special.modify.vms

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.drarevik.shm.parent.plan.estimatedTimeMinutes

internal fun addDailyOptions(detailJson: String): String {
    // runCatching turns any parse failure, or a field that is not an integer (asInt throws), into
    // the original string.
    return runCatching {
        val root = JsonParser.parseString(detailJson).asJsonObject
        // Fields are read and written on the nested "data" object when it exists, otherwise on the
        // root. The edits change the parsed tree in place, so root.toString() includes them.
        val data = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        // A missing or null dailyProblemCount leaves the input untouched, as does a count of zero
        // or less.
        val dailyCount = data.get("dailyProblemCount")?.takeIf { !it.isJsonNull }?.asInt ?: return@runCatching detailJson
        if (dailyCount <= 0) return@runCatching detailJson
        data.add("dailyOptions", JsonArray().apply { add(dailyCount) })
        data.add("dailyProblemCountOptions", JsonArray().apply { add(dailyCount) })
        data.addProperty("selectedDailyProblemCount", dailyCount)
        val perQuestion = data.get("estimatedTimePerQuestion")?.takeIf { !it.isJsonNull }?.asInt
        val brief = data.get("brief")?.takeIf { it.isJsonObject }?.asJsonObject
        val estimated = data.get("estimatedDailyMinutes")?.takeIf { !it.isJsonNull }?.asInt
            ?: brief?.get("estimatedDailyMinutes")?.takeIf { !it.isJsonNull }?.asInt
        // A per-question time takes priority. Otherwise a positive stored estimate is kept. For
        // example, count 10 with no per-question time and a stored estimate of 0 falls through to
        // estimatedTimeMinutes(10, null).
        val estimatedDaily = when {
            perQuestion != null -> estimatedTimeMinutes(dailyCount, perQuestion)
            estimated != null && estimated > 0 -> estimated
            else -> estimatedTimeMinutes(dailyCount, null)
        }
        data.addProperty("estimatedDailyMinutes", estimatedDaily)
        // The brief copy is updated only when "brief" is a JSON object.
        brief?.addProperty("dailyQuestionCountText", dailyCount.toString())
        brief?.addProperty("estimatedDailyMinutes", estimatedDaily)
        root.toString()
    }.getOrDefault(detailJson)
}
