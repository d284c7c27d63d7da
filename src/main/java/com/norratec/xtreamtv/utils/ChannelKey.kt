/*
 * Packs a channel's group order, name and group name into one string key and unpacks it again.
 */
package com.norratec.xtreamtv.utils

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A channel's position key, "groupOrder|name|groupName" with the two texts URL-encoded, so any
 * name or group (a "|" included) comes back unchanged from [decodeChannelKey].
 */
fun encodeChannelKey(groupOrder: Int, channelName: String, groupName: String): String =
    "$groupOrder|${URLEncoder.encode(channelName, "UTF-8")}|${URLEncoder.encode(groupName, "UTF-8")}"

/**
 * The (groupOrder, name, groupName) of a key from [encodeChannelKey], in the order
 * AppDao.getChannelByKey takes them. A malformed key gives order 0 and empty texts, which match
 * no channel.
 */
fun decodeChannelKey(key: String): Triple<Int, String, String> {
    // For example, encodeChannelKey(2, "A B", "News") gives "2|A+B|News". That splits into "2",
    // "A+B" and "News" and decodes back to (2, "A B", "News").
    val parts = key.split("|", limit = 3)
    if (parts.size < 3) return Triple(0, "", "")
    // A non-numeric order part becomes 0, while the two texts are still decoded.
    return Triple(parts[0].toIntOrNull() ?: 0, URLDecoder.decode(parts[1], "UTF-8"), URLDecoder.decode(parts[2], "UTF-8"))
}
