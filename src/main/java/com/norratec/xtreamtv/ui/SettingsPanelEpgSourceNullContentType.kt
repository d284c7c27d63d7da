package com.norratec.xtreamtv.ui


/**
 * Returns null for every item, so all items share a single content type.
 */
object SettingsPanelEpgSourceNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
