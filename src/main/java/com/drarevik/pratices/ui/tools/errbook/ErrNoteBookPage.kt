/*
 * Builds the error notebook screen by creating a ViewModel from the category and kidId through a
 * factory, then handing its controller to ErrNoteBookView for rendering.
 */
package com.drarevik.pratices.ui.tools.errbook

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.errnotebook.ErrNoteBookView

/**
 * 错题本入口包装
 * 负责通过ViewModel工厂创建ViewModel，并将其控制器交给ErrNoteBookView渲染
 */
@Composable
fun ErrNoteBookPage(categoryType: CategoryType, kidId: String = "") {
    // 错题本页面入口封装：按分类与kidId创建ViewModel，统一交由UI层进行渲染
    val factory = ErrNoteBookViewModelFactory(categoryType, kidId)
    // Putting both category value and kidId in the key gives each pair its own cached ViewModel,
    // so switching kids or subjects never reuses another's state.
    val key = "err_note_book_page_${categoryType.value}_$kidId"
    val viewModel: ErrNoteBookViewModel = viewModel(key = key, factory = factory)
    ErrNoteBookView(controller = viewModel.controller)
}
