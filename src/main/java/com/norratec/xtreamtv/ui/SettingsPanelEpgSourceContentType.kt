/*
 * Maps a lazy-list index to the content type of the EPG source item at that index.
 */
package com.norratec.xtreamtv.ui

internal class SettingsPanelEpgSourceContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
  /**
   * Index arrives as Any?; a non-Number or out-of-range value throws.
   */
  override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

  operator fun invoke(index: Int): Any? = contentType(items[index])
}
