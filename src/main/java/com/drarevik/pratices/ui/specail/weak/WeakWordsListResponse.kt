/*
 * Holds the weak-word list response: word groups, where each inner list is one group, plus counts.
 */
package com.drarevik.pratices.ui.specail.weak

import com.tortetra.base.model.BaseBean

data class WeakWordsListResponse (
            val problemGroups : List<List<String>>?, //二维数组 外层为组，内层为同组单词
            val totalCount : Int? = 0, //错题总数
            val groupCount : Int? = 0, //建议练习组数
): BaseBean()
