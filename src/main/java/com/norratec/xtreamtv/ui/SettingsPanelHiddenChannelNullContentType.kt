package com.norratec.xtreamtv.ui

/**
 * Content-type function that returns null for every item.
 */
internal object SettingsPanelHiddenChannelNullContentType : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
