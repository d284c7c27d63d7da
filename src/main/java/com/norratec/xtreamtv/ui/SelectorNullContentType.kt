package com.norratec.xtreamtv.ui


/**
 * Every option maps to a null content type, so all rows share one type.
 */
object SelectorNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(option: Any?): Nothing? {
        return null
    }
}
