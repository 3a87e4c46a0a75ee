/*
 * Hosts the error-practice screen and parses practice items for display. The page gets a ViewModel
 * keyed by every argument, routes system back to its controller and renders the shared view.
 * Private JSON helpers pull display text from an item, checking several fields in order. Date
 * helpers prefer a validated server date.
 */
package com.drarevik.pratices.ui.tools.errpractice

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tortetra.base.model.CategoryType
import com.tortetra.common.util.ServerDateStore
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.errpractice.ErrPracticeView
import com.tortetra.zalretia.errpractice.ShareUiErrPracticeEvent
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

@Composable
fun ErrPracticePage(
    categoryType: CategoryType,
    kidId: String = "",
    date: String = "",
    textbookId: String = "",
    unitId: Int = 0,
    lessonId: Int = 0
) {
    // Every argument is part of the key, so different arguments give separate ViewModel instances,
    // while the same arguments reuse one.
    val viewModel: ErrPracticeViewModel = viewModel(
        key = "err_practice_${categoryType.value}_${kidId}_${date}_${textbookId}_${unitId}_$lessonId",
        factory = ErrPracticeViewModelFactory(
            category = categoryType,
            kidId = kidId,
            date = date,
            textbookId = textbookId,
            unitId = unitId,
            lessonId = lessonId
        )
    )
    // System back presses go to the controller instead of popping the screen directly.
    BackHandler {
        viewModel.createdController.onBackClick()
    }

    ErrPracticeView(viewModel.createdController)
}

/**
 * Returns null instead of throwing when the element is not an object.
 */
private fun JsonElement.asJsonObjectOrNull(): JsonObject? =
    takeIf { it.isJsonObject }?.asJsonObject

// Text of the nested "character" object, if present and not blank.
private fun JsonElement.characterText(): String? =
    asJsonObjectOrNull()?.get("character")?.asJsonObjectOrNull()?.stringField("text")

/**
 * Yields null for a missing key, a non-primitive value or blank text.
 */
private fun JsonElement.stringField(key: String): String? =
    asJsonObjectOrNull()?.get(key)
        ?.takeIf { it.isJsonPrimitive }
        ?.asString
        ?.takeIf { it.isNotBlank() }

// True only for a strict ISO yyyy-MM-dd date that formats back to the same text.
internal fun isIsoDate(value: String?): Boolean = runCatching {
    val formatter = DateTimeFormatter.ISO_LOCAL_DATE
    // Parse failures and null input throw here and are turned into false by runCatching. The
    // round-trip comparison also rejects text that parses but formats differently.
    LocalDate.parse(value, formatter).format(formatter) == value
}.getOrDefault(false)

// First non-blank text from the item json, its embedded session item, then title and content.
private fun ShareUiErrPracticeEvent.displayText(): String {
    // Malformed item JSON gives null, and display then falls through to title and content.
    val item = runCatching { JsonParser.parseString(itemJson) }.getOrNull()
    // sessionItem holds JSON encoded as a string, so it is parsed a second time.
    val sessionItem = item?.asJsonObjectOrNull()?.get("sessionItem")
        ?.takeIf { it.isJsonPrimitive }
        ?.asString
        ?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }
    // If every candidate is null or blank, the result is an empty string.
    return sequenceOf(
        item?.characterText(),
        sessionItem?.characterText(),
        item?.stringField("target"),
        sessionItem?.stringField("target"),
        title,
        content
    ).firstOrNull { !it.isNullOrBlank() } ?: ""
}

/**
 * Same mapping as categoryToNotebookCategory: unknown categories become math.
 */
private fun CategoryType.toNotebookCategory(): ShareUiErrNotebookCategory = when (this) {
    CategoryType.CHINESE -> ShareUiErrNotebookCategory.Chinese
    CategoryType.MATH -> ShareUiErrNotebookCategory.Math
    CategoryType.ENGLISH -> ShareUiErrNotebookCategory.English
    else -> ShareUiErrNotebookCategory.Math
}

// Server date when valid, else today's local date.
internal fun todayDateString(): String =
    ServerDateStore.serverDate.takeIf { isIsoDate(it) }
        ?: LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
