package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistRepository

/**
 * Persists / clears the per-group hidden flag in [PlaylistRepository] and
 * notifies the caller through [onHiddenChanged] with the isHidden value the
 * group had before the toggle.
 */
internal suspend fun toggleGroupHidden(
    context: Context,
    playlistUrl: String,
    groupName: String,
    onHiddenChanged: (wasHidden: Boolean) -> Unit,
    isHidden: MutableState<Boolean>
) {
    // The old value is read first, and isHidden itself is never changed here. The caller must
    // update it from wasHidden.
    val wasHidden = isHidden.value
    if (wasHidden) {
        PlaylistRepository.unhideGroup(context, playlistUrl, groupName)
    } else {
        PlaylistRepository.hideGroup(context, playlistUrl, groupName)
    }
    // Not reached if the repository call throws.
    onHiddenChanged(wasHidden)
}
