/*
 * Builds ErrBookAllViewModel instances for ViewModelProvider, handing over the category, grade,
 * semester, textbook, unit, range and kid id that the factory was given.
 */
package com.drarevik.pratices.ui.tools.errall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

class ErrBookAllVMFactory(

    private val category: CategoryType,
    private val grade: Int,
    private val semester: Int,

    /**
     * 教材版本
     */
    private val textbookId: String? = "",

    /**
     * 单元
     */
    private val unitId: Int,

    /**
     * 范围
     */
    private val range: Int,

    /**
     * 账号
     */
    private val kidId: String

) : ViewModelProvider.Factory {

    /**
     * The cast to T is unchecked; the isAssignableFrom test below is what keeps it sound.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        if (modelClass.isAssignableFrom(ErrBookAllViewModel::class.java)) {
            return ErrBookAllViewModel(category,grade,semester,textbookId,unitId,range,kidId) as T
        } else {
            // Any other requested class fails fast instead of returning a wrong type.
            throw IllegalArgumentException("Unknown ViewModel class")
        }

    }

}
