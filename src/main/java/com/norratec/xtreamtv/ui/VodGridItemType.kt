/*
 * A content-type function for the VOD grid that gives every cell the same null type.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgChannel

/**
 * The lookup still throws for an out-of-range index.
 */
internal class VodGridItemType(
    private val items: List<EpgChannel?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is looked up but every item shares the default (null) content type.
        items[index]
        return null
    }
}
