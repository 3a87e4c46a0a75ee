/*
 * Handles each edit of a word input. It stores the text, capped at 100 characters, in the item's
 * input state and validates it. It then updates the caller's showError and processedText states
 * and launches a scroll that brings the field into view. The decorator reads the same input state
 * to decide whether its hint shows.
 */
package com.drarevik.shm.parent.plan.daily

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.drarevik.shm.parent.plan.daily.vms.DiyWordListItem
import com.drarevik.shm.parent.plan.daily.vms.ValidationResult
import com.drarevik.shm.parent.plan.daily.vms.validate
import com.tortetra.common.extension.isNullOrBlankText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ListWordsTextChangeHandler(
    private val item: DiyWordListItem,
    private val showError: MutableState<Boolean>,
    private val processedText: MutableState<String>,
    private val scope: CoroutineScope,
    private val bringIntoViewRequester: BringIntoViewRequester
) : (TextFieldValue) -> Unit {

    private fun onTextChanged(wText: TextFieldValue) {
        // Input is capped at 100 characters
        if (wText.text.length > 100) {
            // A 120-character paste keeps characters 0 to 99; copy carries the other fields of the
            // value over unchanged.
            item.wordsInfo?.inputText?.value = wText.copy(text = wText.text.subSequence(0, 100).toString())
        } else {
            item.wordsInfo?.inputText?.value = wText
        }

        // Blank or missing text skips validation, sets showError to false and leaves processedText
        // as it was.
        if (item.wordsInfo?.inputText?.value?.text.isNullOrBlankText()) {
            showError.value = false
        } else {
            // WordTooShort and WordTooLong store the trimmed raw input, Success stores the
            // validator's processedString, and InvalidChars leaves processedText unchanged.
            when (val result = validate(item.wordsInfo?.inputText?.value?.text ?: "")) {
                is ValidationResult.Failure.InvalidChars -> {
                    showError.value = false
                }
                is ValidationResult.Failure.WordTooShort -> {
                    showError.value = true
                    processedText.value = item.wordsInfo?.inputText?.value?.text?.trim() ?: ""
                }
                is ValidationResult.Failure.WordTooLong -> {
                    showError.value = true
                    processedText.value = item.wordsInfo?.inputText?.value?.text?.trim() ?: ""
                }
                is ValidationResult.Success -> {
                    showError.value = true
                    processedText.value = result.processedString
                }
            }
        }

        // bringIntoView suspends, so it runs in a coroutine; the scroll is requested after every
        // edit, truncated ones included.
        scope.launch {
            bringIntoViewRequester.bringIntoView()
        }
    }

    override fun invoke(value: TextFieldValue) = onTextChanged(value)
}
