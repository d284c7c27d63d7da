package com.norratec.xtreamtv.ui

// Default used when no content type is given
object AppListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so all items get the same value.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
