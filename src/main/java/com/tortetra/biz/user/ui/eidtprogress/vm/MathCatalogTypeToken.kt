/*
 * Captures the MathKnowledgeCatalogData type so Gson can deserialize it.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.google.gson.reflect.TypeToken

class MathCatalogTypeToken : TypeToken<MathKnowledgeCatalogData>()
