/*
 * Declares an open Gson TypeToken for Any, meant to be subclassed.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.reflect.TypeToken

open class KnowledgeOptionsTypeToken : TypeToken<Any>()
