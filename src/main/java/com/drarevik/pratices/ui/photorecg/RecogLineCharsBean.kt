/*
 * Wraps an ordered list of RecogCharBean entries; generated equality compares the whole list
 * element by element.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class RecogLineCharsBean(val chars: List<RecogCharBean>): BaseBean()
