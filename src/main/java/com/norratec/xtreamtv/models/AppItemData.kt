package com.norratec.xtreamtv.models

data class AppItemData(
    val id: String,
    val displayName: String,
    val launchIntentUriLeanback: String?,
    val launchIntentUriDefault: String,
    val isAddToFavoritesItem: Boolean = false
) {
    companion object {
        const val ADD_TO_FAVORITES_ID = "add_to_favorites"

        fun createAddToFavoritesItem(): AppItemData =
            AppItemData(ADD_TO_FAVORITES_ID, "Add to Favorites", null, "", isAddToFavoritesItem = true)
    }
}
