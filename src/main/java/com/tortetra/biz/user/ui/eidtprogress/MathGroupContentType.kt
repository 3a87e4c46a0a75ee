package com.tortetra.biz.user.ui.eidtprogress

// Default content type for the math group items: none.
object MathGroupContentType : (Any?) -> Any? {
    /**
     * Every item gets null, whatever value is passed in.
     */
    override fun invoke(item: Any?): Any? = null
}
