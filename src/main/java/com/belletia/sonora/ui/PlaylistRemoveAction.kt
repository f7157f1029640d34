/*
 * Binds a playlist id and index, so invoking it asks the view model to remove that entry.
 */
package com.belletia.sonora.ui

class PlaylistRemoveAction(private val vm: SonoraViewModel, private val playlistId: String, private val index: Int) : () -> Unit {
    override operator fun invoke() {
        vm.removeFromPlaylist(playlistId, index)
        return
    }
}
