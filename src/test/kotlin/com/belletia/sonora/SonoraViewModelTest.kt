/*
 * Drives a signed-in SonoraViewModel against the Subsonic server set up by the Sonora helpers. It
 * checks the library refresh, album queueing and the de-duplication of similar songs, and it also
 * checks the AI chat stream and the Wikipedia lookup. The view model loads in coroutines, so each
 * test polls its state flows through waitFor before asserting.
 */
package com.belletia.sonora

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.data.AiClient
import com.belletia.sonora.data.SonoraPrefs
import com.belletia.sonora.data.Subsonic
import com.belletia.sonora.data.Wikipedia
import com.belletia.sonora.ui.SonoraViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The view model's library, queue and similar-songs rules, and the AI and Wikipedia clients, against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class SonoraViewModelTest {
    /**
     * Built on first read, so a test signs in only when it touches vm; the similar-songs test
     * builds its own view model instead.
     */
    private val vm by lazy { Sonora.signedIn() }

    private fun waitFor(done: () -> Boolean) = Sonora.waitUntil(done = done)

    @Test
    fun refreshAllFillsTheLibrary() {
        val salt = runBlocking { vm.gatherSongs(vm.albums) }.first { it.title == "Salt" }
        val api = Subsonic.api!!
        // The playlist, star and scrobble are made directly on the Subsonic API, so refreshAll has
        // to read them back from the server.
        runBlocking { api.createPlaylist("Refresh test", listOf(salt.id)); api.star(salt.id); api.scrobble(salt.id) }
        vm.refreshAll()
        waitFor { vm._playlists.value.any { it.name == "Refresh test" } && vm._starredSongs.value.any { it.id == salt.id } }
        assertEquals(listOf("Blue Hours", "Daybreak", "Harbour", "Night Drive"), vm.albums.map { it.name })
        // Harbour leads the recent albums because Salt, one of its songs, was just scrobbled.
        assertEquals("Harbour", vm.recentAlbums.first().name)
        // Removes the star so it does not carry into later tests.
        runBlocking { api.unstar(salt.id) }
    }

    @Test
    fun playAlbumsQueuesInAlbumOrderOneBuildAtATime() {
        val (harbour, nightDrive) = listOf("Harbour", "Night Drive").map { name -> vm.albums.first { it.name == name } }
        vm.playAlbums(listOf(harbour), false)
        // The first build is still gathering songs, so this one is turned away.
        vm.playAlbums(listOf(nightDrive), false)
        // Once queueBuilding is false the one accepted build has finished, so the queue holds only
        // Harbour's two songs.
        waitFor { !vm._queueBuilding.value }
        assertEquals(listOf("Low Tide", "Salt"), vm._queue.value.map { it.title })
        // Albums are queued in the order passed, not in library order: Night Drive's two songs
        // come before Harbour's two, 4 in all.
        vm.playAlbums(listOf(nightDrive, harbour), false)
        waitFor { vm._queue.value.size == 4 }
        assertEquals(listOf("Neon Rain", "City Lights", "Low Tide", "Salt"), vm._queue.value.map { it.title })
    }

    @Test
    fun loadSimilarKeepsOneOfEachTitleAndArtist() {
        // Two albums of one artist hold the same song under differently cased titles.
        val music = File(SonoraStandIns.dir, "similar")
        for (song in listOf("2001 - One/01 Wind", "2001 - One/02 Rain", "2001 - One/03 Sun", "2002 - Two/01 WIND", "2002 - Two/02 Snow")) {
            StandIns.writeWav(File(music, "Kite/$song.wav"), 1)
        }
        StandIns.start("SubsonicServer", "--user", "kite", "--password", "pw", music.path).use { server ->
            Sonora.prepare()
            // The prefs are saved before the view model is built, so it connects to this server
            // when it is created.
            SonoraPrefs(Sonora.app).save(server.url, "kite", "pw")
            val vm = SonoraViewModel(Sonora.app)
            waitFor { vm.albums.size == 2 }
            vm.loadSimilarSongs("Sun", "Kite")
            waitFor { vm._similar.value.isNotEmpty() }
            // Wind and WIND collapse into one entry despite their case, and no entry is sun; only
            // entries with a library match are counted.
            assertEquals(listOf("rain", "snow", "wind"), vm._similar.value.mapNotNull { it.inLibrary?.title?.lowercase() }.sorted())
        }
        // Points Subsonic back at the default server's URL and credentials, so later tests in the
        // process reach it.
        Subsonic.configure(SonoraStandIns.subsonic.url, SonoraStandIns.USER, SonoraStandIns.PASSWORD)
    }

    @Test
    fun chatStreamJoinsChunksAndLookupsMayFindNothing() = runBlocking {
        val ai = SonoraStandIns.startAll().aiBaseUrl
        val chunks = mutableListOf<String>()
        // The call returns true when text arrived and hands each chunk to the lambda; the chunks
        // joined in order must equal the whole reply, and more than one chunk shows it really
        // streamed.
        assertTrue(AiClient.chatStream(ai, "m", listOf(AiClient.Msg("user", "Translate this\n\nNight falls"))) { chunks += it })
        assertTrue(chunks.size > 1)
        assertEquals("Night falls\n» Night falls", chunks.joinToString(""))
        // A stream that ends without any text.
        assertFalse(AiClient.chatStream(ai, "m", listOf(AiClient.Msg("user", "Translate"))) { chunks += it })
        // A title with no article gives null, not an exception.
        assertNull(Wikipedia.lookup("zzqx"))
    }
}
