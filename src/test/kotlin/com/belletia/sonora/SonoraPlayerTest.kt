/*
 * Robolectric tests of the player screens, driven through SonoraActivity. The lazy view model
 * launches the activity on first use, and queued and openPlayer put the whole library in the
 * queue, paused at a chosen song. The test then taps content descriptions or swipes the root.
 * waitFor polls until the view model's flows, the controller or the screen text match.
 */
package com.belletia.sonora

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.data.RadioBrowser
import com.belletia.sonora.data.Subsonic
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The mini and full player, the queue, lyrics, insights and similar songs, through SonoraActivity. */
@RunWith(AndroidJUnit4::class)
class SonoraPlayerTest : SonoraScreenTest() {
    /**
     * JUnit makes a new test instance per test, so each test launches its own activity the first
     * time it reads vm.
     */
    private val vm by lazy { launch() }
    // Blue Hour, First Light, Low Tide, Salt, Neon Rain, City Lights.
    private val songs by lazy { runBlocking { vm.gatherSongs(vm.albums) } }

    /**
     * Gestures go to the root node, so they land on whatever lies in the middle of the screen.
     */
    private fun swipe(gesture: androidx.compose.ui.test.TouchInjectionScope.() -> Unit) = compose.onRoot().performTouchInput(gesture)
    /**
     * On the merged tree, the mini player is one node carrying both the title text and the artist
     * text.
     */
    private fun mini(title: String, artist: String) = compose.onNode(hasText(title) and hasText(artist))

    /** The library queued and paused at [title]. */
    private fun queued(title: String) {
        // Queues the whole library starting at the title's position, then pauses it, so later taps
        // find a Play button.
        vm.playSongs(songs, songs.indexOfFirst { it.title == title })
        vm.controller!!.pause()
        // STATE_READY while paused means the media is loaded and waiting.
        waitFor { vm.controller!!.playbackState == Player.STATE_READY }
    }

    private fun openPlayer(title: String) {
        queued(title)
        // Tapping the mini player opens the full player, which is recognised by its Close player
        // button.
        mini(title, songs.first { it.title == title }.artist!!).performClick()
        waitFor { has("Close player") }
    }

    @Test
    fun miniAndFullPlayerTransport() {
        queued("Neon Rain")
        tap("Play")
        waitFor { vm._isPlaying.value }
        tap("Pause")
        waitFor { !vm._isPlaying.value }
        // Swiping up from the mini player's bottom to 200 px above its top opens the full player.
        mini("Neon Rain", "Aurora Lane").performTouchInput { swipeUp(bottom, top - 200) }
        waitFor { has("Close player") }
        tap("Next")
        // Neon Rain is followed by City Lights in the queue.
        waitFor { vm._title.value == "City Lights" }
        tap("Previous")
        waitFor { vm._title.value == "Neon Rain" }
        // Horizontal swipes across the full player step through the queue just as Next and
        // Previous do.
        swipe { swipeLeft() }
        waitFor { vm._title.value == "City Lights" }
        swipe { swipeRight() }
        waitFor { vm._title.value == "Neon Rain" }
        tap("Play")
        waitFor { vm._isPlaying.value }
        tap("Pause")
        waitFor { !vm._isPlaying.value }
        tap("Repeat")
        tap("Shuffle")
        // One tap each moves repeat from off to REPEAT_MODE_ALL and turns shuffle on.
        waitFor { vm._repeatMode.value == Player.REPEAT_MODE_ALL && vm._shuffle.value }
        // The seek bar is the node with a SetProgress action. Setting 1500 must put the player
        // within 100 ms of 1500 ms.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1500f) }
        waitFor { vm.controller!!.currentPosition in 1400..1600 }
        // Two rounds star the song and then unstar it, whatever its starting state. Each round
        // waits for the server's starred list and the swapped button label.
        repeat(2) {
            val starred = vm._starredSongs.value.any { it.title == "Neon Rain" }
            tap(if (starred) "Unstar" else "Star")
            waitFor { vm._starredSongs.value.any { it.title == "Neon Rain" } != starred && has(if (starred) "Star" else "Unstar") }
        }
    }

    @Test
    fun inlineLyricsAlbumAndArtist() {
        openPlayer("Neon Rain")
        waitFor { vm._lyrics.value != null }
        // A tap in the middle of the full player shows the lyrics inline. A downward swipe hides
        // them and leaves the player open.
        swipe { click() }
        waitFor { shows("Neon rain on the window") }
        swipe { swipeDown() }
        waitFor { !shows("Neon rain on the window") && has("Close player") }
        swipe { swipeUp() }
        waitFor { shows("Neon rain on the window") }
        // The second upward swipe goes to the album.
        swipe { swipeUp() }
        // The album page replaces the full player.
        waitFor { !has("Close player") && has("About this album") && shows("Night Drive") }
        mini("Neon Rain", "Aurora Lane").performClick()
        waitFor { has("Close player") }
        // Of the nodes reading Aurora Lane, the last is the full player's. It opens the artist
        // page, which lists two albums, Night Drive and Daybreak.
        compose.onAllNodesWithText("Aurora Lane").onLast().performClick()
        waitFor { !has("Close player") && shows("2 albums") }
        mini("Neon Rain", "Aurora Lane").performClick()
        waitFor { has("Close player") }
        swipe { swipeDown() }
        waitFor { !has("Close player") }
    }

    @Test
    fun queuePlaysAndScrobbles() {
        openPlayer("Blue Hour")
        // Low Tide's album is Harbour, and its play count on the server shows whether the song was
        // scrobbled.
        val harbour = songs.first { it.title == "Low Tide" }.albumId!!
        fun plays() = runBlocking { Subsonic.api!!.getAlbum(harbour).response!!.album!!.playCount ?: 0 }
        val before = plays()
        tap("Queue")
        // The heading counts the six songs of the library.
        waitFor { shows("Queue · 6") }
        compose.onNode(hasText("Low Tide")).performClick()
        // Choosing a queued song plays it and raises the server's album play count by exactly one.
        waitFor { vm._title.value == "Low Tide" && plays() == before + 1 }
        tap("Remove Salt")
        waitFor { shows("Queue · 5") }
        // Removing Salt leaves the other five in their order.
        assertEquals(listOf("Blue Hour", "First Light", "Low Tide", "Neon Rain", "City Lights"), vm._queue.value.map { it.title })
        tap("Close queue")
        waitFor { !shows("Queue ·") }
    }

    @Test
    fun lyricsExplainAndTranslate() {
        openPlayer("Neon Rain")
        waitFor { vm._lyrics.value != null }
        tap("Lyrics")
        waitFor { shows("City lights in my eyes") }
        compose.onNode(hasText("Translate")).performClick()
        // Translate places each translated line, marked with », under its original. Here the
        // expected text gives each translation equal to its original.
        waitFor { shows("Neon rain on the window\n» Neon rain on the window\nCity lights in my eyes\n» City lights in my eyes") }
        compose.onNode(hasText("Explain")).performClick()
        // Explain must have finished, with _aiBusy false, before the settings change.
        waitFor { shows("A few words on \"Neon Rain\" by Aurora Lane") && !vm._aiBusy.value }
        vm.saveAiSettings("", "", "English")
        compose.onNode(hasText("Explain")).performClick()
        // After empty AI settings are saved, Explain shows the view model's aiUnreachable text.
        waitFor { shows(vm.aiUnreachable) }
    }

    @Test
    fun insightsOfTheSongAndOfTonightsPick() {
        // Tonight's pick is already on home right after launch.
        val pick = vm._pick.value!!
        compose.onNodeWithContentDescription("About ${pick.name}").performScrollTo().performClick()
        waitFor { shows("Tell me about the album \"${pick.name}\" by ${pick.artist}") && !vm._insightBusy.value }
        tap("Close insights")
        // Closing clears the insight target as well as the text.
        waitFor { vm.insightTarget.value == null && !shows("Tell me about") }
        openPlayer("Neon Rain")
        tap("Insights")
        // The full player asks about the song rather than an album.
        waitFor { shows("Tell me about the song \"Neon Rain\" by Aurora Lane") }
    }

    @Test
    fun similarSongsOfARadioSong() {
        val station = runBlocking { RadioBrowser.top() }.first()
        vm.playStation(station)
        waitFor { vm._hasCurrent.value }
        mini(station.name!!, station.tags!!).performClick()
        waitFor { has("Similar songs") }
        tap("Similar songs")
        waitFor { vm._similar.value.isNotEmpty() && shows("Similar to ${station.name}") }
        // Scrolls to a suggestion that is not in the library. Then the last suggestion that has a
        // library match is played by tapping its title.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("not in your library", substring = true))
        val song = vm._similar.value.last { it.inLibrary != null }.inLibrary!!
        compose.onNode(hasText(song.title!!)).performClick()
        waitFor { vm._title.value == song.title }
    }
}
