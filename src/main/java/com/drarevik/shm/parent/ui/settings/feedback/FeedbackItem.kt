/*
 * Pairs a numeric option key with its display text.
 */
package com.drarevik.shm.parent.ui.settings.feedback

import com.tortetra.base.model.BaseBean

data class FeedbackItem(val key: Int, val desc: String) : BaseBean()
