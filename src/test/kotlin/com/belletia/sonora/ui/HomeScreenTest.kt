/*
 * Drives the real home screen with a SonoraViewModel that signedInModel has already logged in.
 * Every test starts through showSonora, which closes the update offer and waits for home. From
 * there it clicks through a decade crate, the trial lock and the DJ. It checks playback through
 * vm.controller and vm._queue, and checks saved playlists by reading them back through
 * Subsonic.api, not from the screen alone.
 */
package com.belletia.sonora.ui

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.SonoraStandIns
import com.belletia.sonora.data.Subsonic
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// Tall enough that the whole home list is composed.
@Config(qualifiers = "w400dp-h3000dp")
@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun homeShowsItsSectionsAndADecadeCrateItsAlbums() {
        val vm = signedInModel()
        compose.showSonora(vm)
        listOf("Made for you", "Recently added", "Your AI mixes", "New mix", "Discover", "Folk · 1", "Synthpop · 2", "2010s · 1")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // The substring match counts nodes whose content description starts with "About "; exactly
        // one is expected while the trial runs.
        compose.onAllNodesWithContentDescription("About ", substring = true).assertCountEquals(1)
        compose.onNodeWithText("1990s · 1").performClick()
        compose.waitForText("1990s")
        // Night Drive is an album this crate must not list; the check runs after the crate header
        // shows.
        compose.onAllNodesWithText("Night Drive").assertCountEquals(0)
        compose.waitForText("Harbour")
        compose.onNodeWithText("Play").performClick()
        // The controller's item count shows that the crate's two songs reached the player. The
        // titles are compared as a set because their order is not checked.
        waitFor { vm.controller!!.mediaItemCount == 2 }
        assertEquals(setOf("Low Tide", "Salt"), vm._queue.value.map { it.title }.toSet())
    }

    @Test
    fun aTrialOfFifteenDaysHasEndedAndClosesTheAiSections() {
        // first_launch is moved back before the view model is built, because trialExpired is
        // judged when the model is constructed.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sonora", Context.MODE_PRIVATE).edit()
            .putLong("first_launch", System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000).commit()
        val vm = signedInModel()
        compose.showSonora(vm)
        compose.onNodeWithText("Your trial has ended").assertExists()
        listOf("Made for you", "Your AI mixes", "New mix").forEach { compose.onAllNodesWithText(it).assertCountEquals(0) }
        compose.onAllNodesWithContentDescription("About ", substring = true).assertCountEquals(0)
        // The DJ button is still offered, but it opens the trial notice instead of the prompt.
        compose.onNodeWithContentDescription("Ask the DJ").performClick()
        compose.onNodeWithText("Your trial has ended").assertExists()
        compose.onAllNodesWithText("Make my mix").assertCountEquals(0)
    }

    @Test
    fun askingTheDjMakesAMixThatPlaysStaysOnHomeAndSavesItsOwnTracks() {
        val vm = signedInModel()
        // The AI settings are saved before home is shown, so the DJ request goes to
        // SonoraStandIns.aiBaseUrl.
        vm.saveAiSettings(SonoraStandIns.aiBaseUrl, "stand-in", "English")
        compose.showSonora(vm)
        compose.onNodeWithContentDescription("Ask the DJ").performClick()
        compose.onNodeWithText("What should the DJ play?").performTextInput("quiet folk from the harbour")
        compose.onNodeWithText("Make my mix").performClick()
        compose.waitForText("quiet folk from the harbour")
        waitFor { vm.controller!!.mediaItemCount > 0 }
        assertTrue(vm._queue.value.any { it.album == "Harbour" })
        // The mix's song ids are kept here and compared with the saved playlist at the end.
        val mixSongs = vm._queue.value.map { it.id }.toSet()
        // Another album plays before the save, so the queue no longer holds the mix.
        vm.playAlbums(vm.albums.filter { it.name == "Blue Hours" }, false)
        waitFor { vm._queue.value.all { it.album == "Blue Hours" } }
        compose.onNodeWithContentDescription("Options for quiet folk from the harbour").performClick()
        compose.onNodeWithText("Save as playlist").performClick()
        waitFor { vm._playlists.value.any { it.name == "quiet folk from the harbour" } }
        // single also checks that saving made exactly one playlist with that name.
        val id = vm._playlists.value.single { it.name == "quiet folk from the harbour" }.id
        // The playlist is read back from the server and compared by song ids, not by what the
        // queue holds now.
        assertEquals(mixSongs, runBlocking { Subsonic.api!!.getPlaylist(id) }.response!!.playlist!!.entry.orEmpty().map { it.id }.toSet())
    }
}
