package com.drarevik.pratices.ui.tools.errhighrate

import com.google.gson.reflect.TypeToken

/** 以 [Any] 为目标类型的 Gson 类型标记。 */
class TextbookOptionsTypeToken : TypeToken<Any>()
