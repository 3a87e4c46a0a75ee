package com.tortetra.shengma

/**
 * Log tag of this file; private, so it does not clash with the package-wide TAG in MainActivityKt.
 */
private const val TAG = "HomeMainActivity"
