package com.tortetra.network.risk

/**
 * This is a top-level constant, imported as com.tortetra.network.risk.VERSION.
 */
const val VERSION = 20261108
