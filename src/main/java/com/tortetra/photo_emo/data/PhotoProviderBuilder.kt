/*
 * Declares one build step that takes no arguments and returns nothing.
 */
package com.tortetra.photo_emo.data

interface PhotoProviderBuilder {
    fun build()
}
