package com.tortetra.common.util

import com.tencent.mmkv.MMKV

/**
 * The app's default MMKV store (MMKV.initialize must have run, see BaseApplication.initMmkv).
 */
val defaultMmkv: MMKV
    get() = MMKV.defaultMMKV()

@JvmName("requireDefaultMmkv")
fun getDefaultMmkv(): MMKV = defaultMmkv
