package com.drarevik.pratices.ui.photorecg

import com.google.gson.reflect.TypeToken

/**
 * Gson type token that captures PicRecogResultBean as a reflected type.
 */
class PicRecogResultTypeToken : TypeToken<PicRecogResultBean>()
