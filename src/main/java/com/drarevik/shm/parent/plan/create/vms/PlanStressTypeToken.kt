/*
 * Gives Gson the PlanStressBean type for reading JSON into it.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.reflect.TypeToken

class PlanStressTypeToken : TypeToken<PlanStressBean>() {
}
