package com.norratec.xtreamtv.ui


/**
 * Gives every item the same null content type.
 */
object SettingsPanelVodPlaylistNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
