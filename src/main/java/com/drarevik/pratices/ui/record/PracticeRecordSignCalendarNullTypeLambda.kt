/*
 * An index function that returns null for every index it is given.
 */
package com.drarevik.pratices.ui.record

object PracticeRecordSignCalendarNullTypeLambda :
        Function1<Int, Any?> {
    override fun invoke(int: Int): Any? = null
}
