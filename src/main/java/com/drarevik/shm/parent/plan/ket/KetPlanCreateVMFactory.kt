/*
 * Creates the KET learning-plan and review-plan creation ViewModels, giving both the same planType
 * and kidId the factory was built with. It matches the exact requested class, so a subclass or any
 * other class ends in the IllegalArgumentException branch. The unchecked casts hold because each
 * branch builds the class it matched.
 */
package com.drarevik.shm.parent.plan.ket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanCreateViewModel
import com.drarevik.shm.parent.plan.ket.review.vms.KetReviewPlanCreateViewModel

/**
 * @module path: com.drarevik.shm.parent.plan.ket.KetPlanCreateVMFactory
 * @brief class: KetPlanCreateVMFactory
 * @description ViewModel工厂类，为学习计划和复习计划创建提供ViewModel实例。
 */
class KetPlanCreateVMFactory(
    private val planType: Int,
    private val kidId: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass == KetLearnPlanCreateViewModel::class.java -> {
                KetLearnPlanCreateViewModel(planType, kidId) as T
            }
            modelClass == KetReviewPlanCreateViewModel::class.java -> {
                KetReviewPlanCreateViewModel(planType, kidId) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
