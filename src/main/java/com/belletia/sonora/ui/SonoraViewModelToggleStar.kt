package com.belletia.sonora.ui

import com.belletia.sonora.data.Subsonic

/**
 * Stars or unstars the item, then refreshes the starred lists.
 */
internal suspend fun SonoraViewModel.toggleStarRequest(currentlyStarred: Boolean, songId: String) {
    try {
        // When the API is null nothing is sent, yet the starred lists still reload.
        if (currentlyStarred) Subsonic.api?.unstar(songId) else Subsonic.api?.star(songId)
        // Runs only if the star call returned without throwing.
        loadStarred()
    } catch (e: Exception) {
        // Failures are ignored.
    }
}
