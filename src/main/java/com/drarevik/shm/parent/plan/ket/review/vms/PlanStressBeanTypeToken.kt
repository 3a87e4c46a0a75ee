/*
 * Gson type token carrying PlanStressBean's full type for deserialization.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.create.vms.PlanStressBean

class PlanStressBeanTypeToken : TypeToken<PlanStressBean>()
