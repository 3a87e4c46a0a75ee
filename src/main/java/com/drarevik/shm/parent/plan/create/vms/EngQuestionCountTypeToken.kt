/*
 * Subclasses Gson's TypeToken so EngQuestionCountBean's full type is available when parsing JSON.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.reflect.TypeToken

class EngQuestionCountTypeToken : TypeToken<EngQuestionCountBean>()
