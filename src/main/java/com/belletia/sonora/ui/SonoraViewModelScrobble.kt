/*
 * Scrobbles id only if an api is set; any exception is silently ignored.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Subsonic

internal suspend fun SonoraViewModel.scrobble(id: String) {
    try {
        val api = Subsonic.api ?: return
        api.scrobble(id)
    } catch (_: Exception) {}
}
