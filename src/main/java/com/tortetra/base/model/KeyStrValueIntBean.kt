/*
 * Pairs a String key with an Int value, the reverse of KVBean's types.
 */
package com.tortetra.base.model

data class KeyStrValueIntBean(
    val key: String,
    val value: Int,
) : BaseBean()
