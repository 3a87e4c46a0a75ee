/*
 * Supplies TopKnowledgePointsCallback's Gson target type, which is plain Any.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import com.google.gson.reflect.TypeToken

class TopKnowledgePointsTypeToken : TypeToken<Any>()
