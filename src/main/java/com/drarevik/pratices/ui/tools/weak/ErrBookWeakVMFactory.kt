package com.drarevik.pratices.ui.tools.weak

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

/**
 * ErrBookWeakViewModel 的工厂类，负责创建 ViewModel 实例。
 *
 * @param categoryType 语种/学科分类
 * @param grade 年级
 * @param semester 学期
 * @param textbookId 教科书版本
 * @param unitId 单元
 * @param range 范围
 * @param kidId 学生id
 */
class ErrBookWeakVMFactory(
    private val categoryType: CategoryType,
    private val grade: Int,
    private val semester: Int,
    private val textbookId: String? = "",
    private val unitId: Int,
    private val range: Int,
    private val kidId: String,
) :ViewModelProvider.Factory {
    // 创建 ViewModel 的方法
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // 检查请求的 ViewModel 类型是否匹配
        return if (modelClass == ErrBookWeakViewModel::class.java) {
            // The unchecked cast cannot fail here because modelClass was matched exactly against
            // ErrBookWeakViewModel.
            @Suppress("UNCHECKED_CAST")
            ErrBookWeakViewModel(
                categoryType,
                grade,
                semester,
                textbookId,
                unitId,
                range,
                kidId) as T // 创建并返回具体类型
        } else {
            // Exact equality, unlike isAssignableFrom, also rejects supertype requests such as
            // ViewModel itself, so those land here too.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
