package com.tortetra.shengma

/**
 * Log tag of this file; private, as MainActivityKt declares its own TAG in this package.
 */
private const val TAG = "HomeMainActivity"
