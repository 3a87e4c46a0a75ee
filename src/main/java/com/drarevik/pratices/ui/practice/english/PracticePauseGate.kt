/*
 * A repeated reason, or removing a reason not held, returns false and never triggers a second
 * pause or resume.
 */
package com.drarevik.pratices.ui.practice.english

/**
 * 暂停门：合并多个暂停原因。第一个原因生效时才真正暂停，最后一个原因解除时才恢复，
 * 避免层叠的暂停/恢复互相误恢复。
 */
class PracticePauseGate {
    enum class Reason { START, EXIT_DIALOG, BACKGROUND }

    private val reasons = mutableSetOf<Reason>()

    /** 新增原因且此前没有任何原因时返回 true */
    fun shouldPause(reason: Reason): Boolean = reasons.add(reason) && reasons.size == 1

    /** 移除原因后不再有任何原因时返回 true */
    fun shouldResume(reason: Reason): Boolean = reasons.remove(reason) && reasons.isEmpty()

    /**
     * Drops every reason without any resume signal, so the next shouldPause reports a pause again.
     */
    fun reset() = reasons.clear()
}
