/*
 * Gson type token for deserializing PlanStressBean instances.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.create.vms.PlanStressBean

class PlanStressTypeToken : TypeToken<PlanStressBean>()
