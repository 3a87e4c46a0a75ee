/*
 * Subclasses Gson's TypeToken so TextbookProgressData's full type is available when parsing JSON.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.reflect.TypeToken

class TextbookProgressTypeToken : TypeToken<TextbookProgressData>()
