/*
 * Captures the PlanStressBean type so Gson can deserialize JSON into it.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.create.vms.PlanStressBean

class PlanStressTypeToken : TypeToken<PlanStressBean>()
