/*
 * Walks the library screens that home's "Search your library" field opens: artists, an artist
 * page, an album page, a genre, the album list and liked songs. Each test signs in with
 * signedInModel, opens the library through openLibrary and clicks through by visible text.
 * Playback is checked on vm.controller and vm._queue.
 */
package com.belletia.sonora.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.data.Subsonic
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The tall screen composes the long lists whole, so every title can be found and clicked without
 * scrolling.
 */
@Config(qualifiers = "w400dp-h3000dp")
@RunWith(AndroidJUnit4::class)
class LibraryScreensTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The "Jazz" genre entry is what this helper waits for before any test clicks in the library.
     */
    private fun openLibrary(vm: SonoraViewModel) {
        compose.showSonora(vm)
        compose.onNodeWithText("Search your library").performClick()
        compose.waitForText("Jazz")
    }

    @Test
    fun artistsLeadToAnArtistAndAnAlbumThatPlay() {
        val vm = signedInModel()
        openLibrary(vm)
        compose.onNodeWithText("Artists").performClick()
        compose.waitForText("Aurora Lane")
        compose.onNodeWithText("Aurora Lane").performClick()
        // "2 albums" is text on the artist page; it shows that the click on the artist landed
        // there.
        compose.waitForText("2 albums")
        compose.onNodeWithText("Shuffle").performClick()
        // Shuffle queues all three songs from the artist's two albums.
        waitFor { vm.controller!!.mediaItemCount == 3 }
        compose.onNodeWithText("Night Drive").performClick()
        // The mini player may already show City Lights after the shuffle; only the album page says Play.
        compose.waitForText("Play")
        compose.onNodeWithText("Play").performClick()
        // The album's songs in order; the shuffled queue before it holds the same two and one more.
        waitFor { vm._queue.value.map { it.title } == listOf("Neon Rain", "City Lights") }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("2 albums")
    }

    @Test
    fun genresAndAlbumsListTheLibrary() {
        val vm = signedInModel()
        openLibrary(vm)
        compose.onNodeWithText("Jazz").performClick()
        compose.waitForText("Blue Hours")
        // Harbour is not a Jazz album, so the genre page must not list it.
        compose.onAllNodesWithText("Harbour").assertCountEquals(0)
        // System back leaves the genre page for the library, where the Albums entry is.
        Espresso.pressBack()
        compose.onNodeWithText("Albums").performClick()
        listOf("Blue Hours", "Daybreak", "Harbour", "Night Drive").forEach { compose.waitForText(it) }
    }

    @Test
    fun likedShowsStarredSongsAndPlaysThem() {
        val vm = signedInModel()
        // search3 must find exactly one "Salt" song. It is starred before the library opens so
        // that Liked lists it.
        val salt = runBlocking { Subsonic.api!!.search3("Salt").response!!.searchResult3!!.song!!.single() }
        vm.toggleStar(salt)
        openLibrary(vm)
        compose.onNodeWithText("Liked").performClick()
        compose.waitForText("Salt")
        compose.onNodeWithText("Play").performClick()
        // any is used because only Salt's presence in the queue is checked.
        waitFor { vm._queue.value.any { it.title == "Salt" } }
    }
}
