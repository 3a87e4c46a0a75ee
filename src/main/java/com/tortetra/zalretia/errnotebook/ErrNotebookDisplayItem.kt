/*
 * Declares a memberless marker interface that display items can implement.
 */
package com.tortetra.zalretia.errnotebook

interface ErrNotebookDisplayItem
