/*
 * Captures the generic PlanTypeRes type so Gson can deserialize the data payload into it.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.reflect.TypeToken

class PlanTypeResToken : TypeToken<PlanTypeRes>()
