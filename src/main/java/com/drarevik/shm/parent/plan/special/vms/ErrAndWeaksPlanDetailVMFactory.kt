package com.drarevik.shm.parent.plan.special.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

/**
 * 错题/薄弱点 计划详情ViewModel工厂类
 * 负责创建 ErrAndWeaksPlanDetailViewModel 实例
 *
 * @param categoryType 学科类型 (语文/数学/英语)，必传
 * @param kidId 学生ID，必传
 * @param planId 计划ID，必传
 * @param planSubType 计划子类型
 */
class ErrAndWeaksPlanDetailVMFactory(
    private val categoryType: CategoryType,
    private val kidId: String,
    private val planId: String,
    private val planSubType: Int,
) : ViewModelProvider.Factory {
    /**
     * Any requested class that ErrAndWeaksPlanDetailViewModel is assignable to gets one built from
     * the four constructor values; every other class throws IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass.isAssignableFrom(ErrAndWeaksPlanDetailViewModel::class.java) -> {
                ErrAndWeaksPlanDetailViewModel(categoryType, kidId, planId, planSubType)
            }

            else -> throw IllegalArgumentException("Unknown ViewModel class")
        } as T
    }
}
