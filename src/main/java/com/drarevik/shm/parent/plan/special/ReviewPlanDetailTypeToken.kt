/*
 * Captures ReviewPlanDetailBean's type so Gson can deserialize plan detail data into it.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.reflect.TypeToken

class ReviewPlanDetailTypeToken : TypeToken<ReviewPlanDetailBean>()
