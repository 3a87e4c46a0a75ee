/*
 * Single-callback contract: implementers react whenever onNavigate is invoked.
 */
package com.tortetra.navigation

interface ILazyNavListener {

    fun onNavigate()
}
