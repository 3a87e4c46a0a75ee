/*
 * A function object that returns null for any argument, usable wherever a shared content-type
 * lambda is expected.
 */
package com.tortetra.zalretia.errnotebook

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
