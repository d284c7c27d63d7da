package com.norratec.xtreamtv.ui

/**
 * Returns null for every argument, whatever its type.
 */
object AspectRatioPanelDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
