/*
 * Holds the state of a spelling exercise in which the user builds an answer by picking option
 * items in order. loadQuestion fills options from the question, records the lowercased first
 * answer, and clears the selection. toggleSelection hides a picked option and appends a copy to
 * selectedItems, and appendBlanks adds a pair of negative-id blank items after a real one.
 * unselectItem cuts the selection back from a given item. The UI-supplied callbacks hear each
 * appended text and each deletion.
 */
package com.drarevik.pratices.ui.practice.english.views.enlishspellwithoptions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.drarevik.pratices.ui.practice.english.views.flowrowinput.FlowRowListItem
import com.tortetra.common.projectbase.model.QuestionBean

class EnglishSpellWithOptionsViewModel(val question: QuestionBean) : ViewModel() {

    val options = mutableStateListOf<FlowRowListItem>()
    val selectedItems = mutableStateListOf<FlowRowListItem>()
    /**
     * Length of the first answer before lowercasing, or 0 when the question has none.
     */
    val answerLength = mutableIntStateOf(0)
    val spelling = mutableStateOf("")

    /**
     * Receives the picked option's name, or a single space when blanks are added.
     */
    private var appendCallback: ((String) -> Unit)? = null
    private var deleteCallback: (() -> Unit)? = null

    // Blank placeholder items get negative ids counted down from here
    private var tempIdCounter = -1

    fun setDeleteCallback(deleteCallback: (() -> Unit)?) {
        this.deleteCallback = deleteCallback
    }

    fun setTempIdCounter(tempIdCounter: Int) {
        this.tempIdCounter = tempIdCounter
    }

    /** 选中/取消选中 */
    fun toggleSelection(item: FlowRowListItem) {
        // Deselecting only removes the entry; it does not show the option again or call
        // deleteCallback, unlike unselectItem.
        if(selectedItems.any { it.id==item.id }){
            selectedItems.removeIf {
               it.id== item.id
            }
        }else{
            // Indexes options by id, which matches the list position because loadQuestion assigns
            // ids from forEachIndexed; a negative blank id here would throw.
            options[item.id].showState.value = false
            selectedItems.add(item.copy(item.id, item.name, false))
            appendCallback?.invoke(item.name)
        }
    }

    fun unselectItem(item: FlowRowListItem) {
        val idx = selectedItems.indexOfFirst { it.id==item.id }
        // Remove the item and everything after it, showing their options again
        if(idx>=0){
            // Walks backwards so each removeAt leaves the remaining lower indices valid;
            // deleteCallback fires once per removed item, and once per blank pair.
            for( index in (idx ..< selectedItems.size).reversed()){
                options.firstOrNull{it.id==selectedItems[index].id}?.showState?.value = true
                // The later item of a blank pair skips the callback, so each pair counts as one
                // deletion. For example, unselecting -2 in [A(0), -2, -3, B(1)] fires for B, skips
                // -3 and fires for -2.
                val isPairTail = index>0 && selectedItems[index].id<0 && selectedItems[index-1].id<0
                selectedItems.removeAt(index)
                if(!isPairTail) deleteCallback?.invoke()
            }
        }
        // Also drop the blank placeholders left directly before the removed item
        if(idx>0){
            // After the loop the list has exactly idx items, so idx-1 is now the last one.
            val preItem = selectedItems[idx-1]
            if(preItem.id<0){
                options.firstOrNull{it.id==selectedItems[idx-1].id}?.showState?.value = true
                selectedItems.removeAt(idx-1)
                // After that removal idx-2 is the last item; removing it too drops the whole pair
                // with one callback, so unselecting B in [A, -2, -3, B] leaves [A].
                if(idx>1 && selectedItems[idx-2].id<0){
                    selectedItems.removeAt(idx-2)
                }
                deleteCallback?.invoke()
            }
        }
    }

    fun getAppendCallback(): ((String) -> Unit)? {
        return appendCallback
    }

    fun getDeleteCallback(): (() -> Unit)? {
        return deleteCallback
    }

    fun getTempIdCounter(): Int {
        return tempIdCounter
    }

    fun loadQuestion() {
        options.clear()
        // A missing answer becomes an empty string, giving answerLength 0.
        val answer = question.answers?.firstOrNull() ?: ""
        answerLength.intValue = answer.length
        selectedItems.clear()
        spelling.value = answer.lowercase()
        question.options?.forEachIndexed { index, questionOptionBean ->
            options.add(
                FlowRowListItem(
                    index,
                    questionOptionBean.content ?: " ",
                    true,
                    0f,
                    0f,
                    0f,
                    0f
                )
            )
        }
        // Reset so the pre-decrement in appendBlanks gives the first pair ids -2 and -3.
        tempIdCounter = -1
    }

    fun appendBlanks() {
        // Blanks only follow a real item, so an empty selection gets none and two pairs never sit
        // side by side.
        if(selectedItems.isNotEmpty() && selectedItems.last().id>=0){
            selectedItems.add(FlowRowListItem(--tempIdCounter," ",false, 0f, 0f, 0f, 0f))
            selectedItems.add(FlowRowListItem(--tempIdCounter," ",false, 0f, 0f, 0f, 0f))
            appendCallback?.invoke(" ")
        }
    }

    fun setAppendCallback(appendCallback: ((String) -> Unit)?) {
        this.appendCallback = appendCallback
    }

    fun setCallbacks(appendCallback: (String) -> Unit, deleteCallback: () -> Unit) {
        this.appendCallback = appendCallback
        this.deleteCallback = deleteCallback
    }
    
}
