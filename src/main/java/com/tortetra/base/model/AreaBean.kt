/*
 * Models one area node whose optional children list nests further areas recursively.
 */
package com.tortetra.base.model

data class AreaBean(
    val code: String,
    val name: String,
    val children: List<AreaBean>? = null,
) : BaseBean()
