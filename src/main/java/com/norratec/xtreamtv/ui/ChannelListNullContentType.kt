package com.norratec.xtreamtv.ui

/**
 * ChannelList Content Types - No content type for channels
 */
object ChannelListNullContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
