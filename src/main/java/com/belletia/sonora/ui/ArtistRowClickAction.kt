/*
 * Handles an artist row click: it saves the query as a recent search, then navigates to that
 * artist; id 3 goes to artist/3.
 */
package com.belletia.sonora.ui

import androidx.navigation.NavController
import com.belletia.sonora.data.Artist

internal class ArtistRowClickAction(
    private val vm: SonoraViewModel,
    private val query: String,
    private val nav: NavController,
    private val artist: Artist,
) : Function0<Unit> {
    override fun invoke() {
        vm.addRecentSearch(query); nav.navigate("artist/${artist.id}")
    }
}
