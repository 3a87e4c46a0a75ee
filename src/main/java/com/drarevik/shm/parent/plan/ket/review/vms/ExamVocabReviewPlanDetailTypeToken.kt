/*
 * Gson type token carrying the full generic type of ExamVocabReviewPlanDetailBean for
 * deserialization.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.ket.ExamVocabReviewPlanDetailBean

class ExamVocabReviewPlanDetailTypeToken : TypeToken<ExamVocabReviewPlanDetailBean>()
