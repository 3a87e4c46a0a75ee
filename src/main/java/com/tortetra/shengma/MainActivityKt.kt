package com.tortetra.shengma

/**
 * Top-level constant, visible to every file as com.tortetra.shengma.TAG.
 */
const val TAG = "MainActivity"
