/*
 * Turns a per-app content-type function into an index lookup over the captured app list.
 */
package com.norratec.xtreamtv.ui

class AppListContentType(
    private val contentType: (TvAppInfo) -> Any?,
    private val items: List<TvAppInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
