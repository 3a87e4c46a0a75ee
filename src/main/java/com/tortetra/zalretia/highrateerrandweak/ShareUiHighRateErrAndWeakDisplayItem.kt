/*
 * Declares an empty marker interface with no members for display items.
 */
package com.tortetra.zalretia.highrateerrandweak

interface ShareUiHighRateErrAndWeakDisplayItem
