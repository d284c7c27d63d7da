package com.norratec.xtreamtv.ui

/**
 * A sealed class to represent the items that can appear in the navigation drawer.
 */
sealed class DrawerItem {
    data class Header(val playlistName: String) : DrawerItem()

    /**
     * A group is identified by both its playlist URL and its name.
     */
    data class Group(val playlistUrl: String, val groupName: String) : DrawerItem()
}
