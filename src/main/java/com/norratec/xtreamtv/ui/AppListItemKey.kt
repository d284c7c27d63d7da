/*
 * Turns a per-app key function into an index lookup over the captured app list.
 */
package com.norratec.xtreamtv.ui

class AppListItemKey(
    private val key: (TvAppInfo) -> Any,
    private val items: List<TvAppInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
