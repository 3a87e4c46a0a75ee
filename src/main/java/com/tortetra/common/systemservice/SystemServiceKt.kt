package com.tortetra.common.systemservice

import com.tortetra.common.extension.getAppContext

/**
 * System services looked up through the application context, e.g. systemService("activity").
 */
fun getSystemService(name: String): Any = getAppContext().getSystemService(name)!!

fun systemService(name: String): Any = getSystemService(name)

@Suppress("UNCHECKED_CAST")
@JvmName("systemServiceAs")
fun <T> systemService(name: String): T = getSystemService(name) as T
