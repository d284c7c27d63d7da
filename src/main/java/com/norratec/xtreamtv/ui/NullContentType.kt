/*
 * A shared content-type lambda that makes every lazy-list row report null.
 */
package com.norratec.xtreamtv.ui

/**
 * Content-type function that returns null for every item, so all rows of a lazy list share one
 * content type.
 */
internal object NullContentType : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
