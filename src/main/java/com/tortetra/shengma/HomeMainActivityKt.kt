package com.tortetra.shengma

/**
 * Top-level log tag, public and visible across the module.
 */
const val TAG = "HomeMainActivity"
