/*
 * Supplies the generic type PlanHistoryResData to Gson for converting response data.
 */
package com.drarevik.shm.parent.plan.history.vms

import com.google.gson.reflect.TypeToken

class PlanHistoryResTypeToken : TypeToken<PlanHistoryResData>()
