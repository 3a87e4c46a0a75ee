/*
 * Holds a config description that Gson reads from either the configDescription or the configDesc
 * JSON key.
 */
package com.drarevik.pratices.ui.questionpreview

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean

data class EngSettingBean(
    @SerializedName(value = "configDescription", alternate = ["configDesc"]) val configDescription: String? = null
) : BaseBean()
