/*
 * Gson type token that captures MathKnowledgeSelectionData so it can be parsed with its full type.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.google.gson.reflect.TypeToken

class FetchMathKnowledgeSelectionTypeToken : TypeToken<MathKnowledgeSelectionData>()
