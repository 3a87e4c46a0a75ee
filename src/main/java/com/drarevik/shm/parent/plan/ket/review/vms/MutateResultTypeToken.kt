/*
 * Gson type token for untyped Any results, letting Gson pick the structure.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.reflect.TypeToken

class MutateResultTypeToken : TypeToken<Any>()
