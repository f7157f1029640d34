/*
 * Tests the playlist, song picker, playlist detail and radio screens on a real signed-in
 * SonoraViewModel. Most tests host the screens in a NavHost of their own through show, so nav is
 * set only after show has run; the picker dialog test uses SonoraRoot instead. Each test signs in
 * in signIn and releases the controller in release. The helpers read results from three places:
 * shown reads the screen without failing, serverSongs reads a playlist back from the server, and
 * queue reads the player.
 */
package com.belletia.sonora.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.data.Subsonic
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Playlists, the song picker and radio (search is in SonoraAppTest, through SonoraActivity), on the real view model against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class PlaylistsSearchRadioTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var vm: SonoraViewModel
    private lateinit var nav: NavHostController
    /**
     * The getter reads Subsonic.api on every use, so it follows whatever signedInModel configured.
     */
    private val api get() = Subsonic.api!!

    @Before
    fun signIn() {
        vm = signedInModel()
        // Each test starts only after the view model has given _unplayed a value; null means it
        // has not yet.
        waitFor { vm._unplayed.value != null }
    }

    @After
    fun release() {
        // The safe call covers a controller that never connected.
        vm.controller?.release()
    }

    // The routes of Root's NavHost for these screens; in Root the bottom bar and the library lead there.
    private fun show(start: String) = compose.setContent {
        nav = rememberNavController()
        NavHost(nav, start) {
            composable(Route.PLAYLISTS) { PlaylistsScreen(vm, nav) }
            composable(Route.ADDTO) { AddToPlaylistScreen(vm, nav) }
            composable(Route.RADIO) { RadioScreen(vm) }
            // The id in the route must be numeric, or toInt throws.
            composable("playlist/{id}") { PlaylistDetailScreen(it.arguments!!.getString("id")!!.toInt(), vm, nav) }
        }
    }

    /**
     * Unlike an assertion, this returns false when nothing matches, so it can sit inside waitFor
     * conditions.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * It scrolls the first scrollable node until the text is in view, then returns that text's
     * node for clicking or checks.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)).let { compose.onNodeWithText(text) }

    /**
     * search3 matches on text, so the exact title picks the one song; single throws if none or
     * several match.
     */
    private fun song(title: String) = runBlocking { api.search3(title) }.response!!.searchResult3!!.song!!.single { it.title == title }

    private fun serverSongs(name: String) = runBlocking {
        // It returns null when no playlist has that name, which is how deletion is checked.
        val id = api.getPlaylists().response!!.playlists!!.playlist.orEmpty().firstOrNull { it.name == name }?.id ?: return@runBlocking null
        // Null too when it is deleted between the two calls.
        api.getPlaylist(id).response!!.playlist?.let { p -> p.entry.orEmpty().map { it.title } }
    }

    /**
     * These are the player's media ids in queue order, from index 0 to mediaItemCount - 1.
     */
    private fun queue() = vm.controller!!.let { c -> (0 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaId } }

    @Test
    fun songPickerCreatesAPlaylistAndAddsToAnother() {
        show(Route.PLAYLISTS)
        compose.onNodeWithText("New playlist").performClick()
        compose.onNodeWithText("Search songs").performTextInput("light")
        waitFor { shown("First Light") }
        compose.onNodeWithText("City Lights").performClick()
        compose.onNodeWithText("First Light").performClick()
        // "New playlist" is also the text of the button, so the name field is found as the node
        // that takes text input.
        compose.onNode(hasSetTextAction() and hasText("New playlist")).performTextInput("Lights picked")
        compose.onNodeWithText("Create").performClick()
        // The songs were selected as City Lights then First Light, and the server must keep that
        // order.
        waitFor { serverSongs("Lights picked") == listOf("City Lights", "First Light") && shown("Lights picked") }

        compose.onNodeWithText("New playlist").performClick()
        compose.onNodeWithText("Search songs").performTextInput("salt")
        waitFor { shown("Salt") }
        compose.onNodeWithText("Salt").performClick()
        // This time an existing playlist is chosen instead of creating one, so Salt is added at
        // its end.
        scrollTo("Lights picked").performClick()
        waitFor { serverSongs("Lights picked") == listOf("City Lights", "First Light", "Salt") }
    }

    @Test
    fun playlistPlaysShufflesLosesASongAndIsDeletedOnlyOnceConfirmed() {
        val songs = listOf("Low Tide", "Salt", "Blue Hour").map(::song)
        vm.createPlaylistWithPickerSongs("Harbour mix", songs)
        waitFor { vm._playlists.value.any { it.name == "Harbour mix" } }
        show(Route.PLAYLISTS)
        scrollTo("Harbour mix").performClick()
        waitFor { shown("Blue Hour") }
        compose.onNodeWithText("Play").performClick()
        // Play keeps the playlist order; after Shuffle only the set of ids is compared, since the
        // order changes.
        assertEquals(songs.map { it.id }, queue())
        compose.onNodeWithText("Shuffle").performClick()
        assertEquals(songs.map { it.id }.toSet(), queue().toSet())

        // Index 1 is the remove button of the second row, Salt.
        compose.onAllNodesWithContentDescription("Remove from playlist")[1].performClick()
        waitFor { !shown("Salt") }
        assertEquals(listOf("Low Tide", "Blue Hour"), serverSongs("Harbour mix"))

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Delete playlist").performClick()
        // Choosing "Delete playlist" only asks first; the server still holds both songs until
        // Delete is confirmed.
        assertEquals(2, serverSongs("Harbour mix")?.size)
        compose.onNodeWithText("Delete").performClick()
        waitFor { serverSongs("Harbour mix") == null && !shown("Harbour mix") }
    }

    @Test
    fun pickerDialogPutsTheSelectedAlbumsSongsInAPlaylist() {
        vm.createPlaylistWithPickerSongs("Night picks", listOf(song("Salt")))
        waitFor { vm._playlists.value.any { it.name == "Night picks" } }
        compose.setContent { SonoraRoot(vm) }
        // Selecting an album and setting _pickerOpen opens the dialog without clicking through the
        // root screen.
        vm.toggleSelect(vm.albums.single { it.name == "Night Drive" })
        vm._pickerOpen.value = true
        compose.onNodeWithText("Night picks").performClick()
        // Night Drive's songs are added after the Salt the playlist already had.
        waitFor { serverSongs("Night picks") == listOf("Salt", "Neon Rain", "City Lights") }
        // Adding also leaves selection mode and closes the dialog.
        waitFor { vm.selMode.value == SelMode.NONE && !shown("Add to playlist") }
    }

    @Test
    fun radioSearchesFiltersAndPlaysAndFavouritesShowOnPlaylists() {
        show(Route.RADIO)
        waitFor { shown("Harbour Folk FM") && shown("Blue Note Jazz") }
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("neon")
        // The IME action submits the typed query.
        field.performImeAction()
        // The list is hidden while it loads, so wait for what shows after.
        waitFor { shown("Neon Nights Radio") && !shown("Harbour Folk FM") }
        compose.onNodeWithText("jazz").performClick()
        waitFor { shown("Blue Note Jazz") && !shown("Neon Nights Radio") }
        compose.onNodeWithText("Stations · jazz").assertExists()
        compose.onNodeWithText("Blue Note Jazz").performClick()
        // The station list filtered by jazz holds exactly one station, and the player's current
        // item carries its stationuuid.
        assertEquals(vm._stations.value.single().stationuuid, vm.controller!!.currentMediaItem!!.mediaId)
        compose.onNodeWithContentDescription("Add Blue Note Jazz to favourites").performClick()
        waitFor { shown("Favourites") }

        vm.toggleStar(song("Neon Rain"))
        waitFor { vm._starredSongs.value.any { it.title == "Neon Rain" } }
        // Navigation must run on the UI thread, so it goes through runOnUiThread.
        compose.runOnUiThread { nav.navigate(Route.PLAYLISTS) }
        scrollTo("Favourite songs")
        compose.onNodeWithText("Neon Rain").assertExists()
        scrollTo("Blue Note Jazz")
        compose.onNodeWithContentDescription("Remove Blue Note Jazz from favourites").performClick()
        waitFor { !shown("Blue Note Jazz") }
        assertTrue(vm._favStations.value.isEmpty())
        // A second toggleStar unstars the song, so it leaves the favourites list.
        vm.toggleStar(song("Neon Rain"))
        waitFor { !shown("Neon Rain") }
    }
}
