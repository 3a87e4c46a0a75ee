package com.tortetra.common.projectbase

import androidx.compose.runtime.MutableState
import com.tortetra.common.projectbase.model.CacheState
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * 练习模块接口
 */
interface IPracticeProvider : BaseIFProvider {
    /**
     * 保存题目
     * @param sessionId 会话ID
     * @param categoryId 题库ID
     * @param questions 题目列表
     * @return Boolean?
     */
    suspend fun saveQuestions(sessionId: String, categoryId: Int, questions: List<QuestionBean>): Boolean?
    
    /**
     * 获取题目
     * @param sessionId 会话ID
     * @return List<QuestionBean>?
     */
    fun getQuestions(sessionId: String): List<QuestionBean>?
    
    /**
     * 缓存题目
     * @param sessionId 会话ID
     * @param categoryId 题库ID
     * @param questions 题目列表
     * @param questionPreview 分类信息
     */
    fun cacheQuestions(sessionId: String, categoryId: Int, questions: List<QuestionBean>, questionPreview: PreviewResData?)
    
    /**
     * 获取会话缓存
     * @param sessionId 会话ID
     * @return CacheState
     */
    fun getSessionCache(sessionId: String): CacheState
    
    /**
     * 开始练习
     * @param params 练习参数
     */
    fun startPractice(params: PracticeParams, scope: CoroutineScope)
    
    /**
     * 保存练习
     * @param params 练习参数
     * @param questions 题目列表
     */
    fun savePractice(params: PracticeParams, questions: List<QuestionBean>)
    
    /**
     * 获取缓存状态
     */
    fun cacheState(): StateFlow<CacheState>

    /**
     * Returns MutableState, so callers can both read and replace the session ID, and Compose
     * readers recompose when it changes.
     */
    fun sessionId(): MutableState<String>

    /**
     * Takes a CacheState flow from outside, whereas cacheState() hands one out.
     */
    fun observeCacheState(source: StateFlow<CacheState>)

    /**
     * Downloads the speech of the given questions for the session and waits for it; true when the
     * session's audio is cached afterwards.
     */
    suspend fun downloadSpeech(sessionId: String, categoryId: Int, questions: List<QuestionBean>): Boolean
}
