package com.tortetra.shengma

/**
 * Log tag of this file; private, as HomeMainActivityKt declares its own TAG in this package.
 */
private const val TAG = "MainActivity"
