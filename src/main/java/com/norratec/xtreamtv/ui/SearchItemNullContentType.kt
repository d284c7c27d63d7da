package com.norratec.xtreamtv.ui

/**
 * Yields null for every item, whatever it is given.
 */
internal object SearchItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
