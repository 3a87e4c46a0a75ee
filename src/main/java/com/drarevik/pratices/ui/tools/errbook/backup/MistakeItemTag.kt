/*
 * Pairs a content string with an audio string, neither of which may be null.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class MistakeItemTag(val content: String, val audio: String) : BaseBean() {}
