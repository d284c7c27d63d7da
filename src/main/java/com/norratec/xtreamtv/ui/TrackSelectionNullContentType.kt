package com.norratec.xtreamtv.ui

/**
 * Returns null for any argument, so every caller gets the same null result.
 */
internal object TrackSelectionNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
