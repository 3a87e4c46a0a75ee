/*
 * Gson type token for deserializing ExamVocabExistingPlanBean instances.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.ket.ExamVocabExistingPlanBean

class ExamVocabExistingPlanTypeToken : TypeToken<ExamVocabExistingPlanBean>()
