/*
 * Common contract for providers: one init, which Interfaces.initAll calls.
 */
package com.tortetra.common.projectbase

/**
 * 基础接口
 */
interface BaseIFProvider {
    fun init()
}
