/*
 * Plays the library through the real PlaybackService as the workstation screens drive it. It
 * checks streaming from the server, the mini and full player controls, an error followed by a
 * retry, the queue sheet, and restoring a stored queue in a new process. Each test starts the
 * service when the class is built and stops it after the test. Each test connects through
 * Workstation.connect and polls the view model's playback state with Workstation.until. Where a
 * test needs state from before the process began, it writes the queue and position stores
 * directly.
 */
package com.belletia.sonora

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.data.CredentialStore
import com.belletia.sonora.data.ServerConnection
import com.belletia.sonora.data.WorkstationLibrary
import com.belletia.sonora.data.WorkstationPlaybackStore
import com.belletia.sonora.data.WorkstationRepository
import com.belletia.sonora.ui.WorkstationPlayerState
import com.belletia.sonora.ui.WorkstationViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Playback as the workstation screens drive it: the real PlaybackService over the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [RealTimeAudioTrack::class])
class WorkstationPlaybackTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<SonoraApp>()
    /**
     * Runs when the class is built, before any test body, so the service exists by the time a test
     * connects.
     */
    init { Workstation.playbackService() }
    /**
     * A getter, so every check reads the latest playback state rather than one captured once.
     */
    private val player get() = Workstation.vm(compose).playback.value

    @After
    fun stop() = Workstation.stopPlaybackService()

    private fun waitUntil(condition: (WorkstationPlayerState) -> Boolean) = Workstation.until(compose) { condition(player) }

    private fun playAll(url: String) {
        Workstation.connect(compose, url)
        compose.onNodeWithText("播放全部").performClick()
        // Waits until playback has truly started: the player is playing, not buffering, and
        // reports the 30-second duration, which shows the audio loaded.
        waitUntil { it.playing && !it.buffering && it.durationMs == 30_000L }
    }

    /**
     * Sets the single node that defines SetProgress to the given milliseconds; onNode fails if
     * more than one node matches.
     */
    private fun seek(ms: Float) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(ms) }

    /**
     * Limits the match to nodes inside a dialog, so the full player's control is picked over a
     * control with the same description outside it.
     */
    private fun inPlayer(description: String) = compose.onNode(hasContentDescription(description) and hasAnyAncestor(isDialog()))

    @Test
    fun playAllAndOneTrackStreamFromTheServer(): Unit = Workstation.standIn().use { server ->
        playAll(server.url)
        // The tracks went to the session and came back whole; the stand-in answered only with the password.
        assertEquals(Workstation.vm(compose).state.value.tracks, player.queue)
        assertEquals("Morning", player.currentTrack?.title)
        compose.onNodeWithText("Night").performClick()
        waitUntil { it.currentTrack?.title == "Night" && it.playing && !it.buffering && it.positionMs > 0 }
    }

    @Test
    fun miniAndFullPlayerControls(): Unit = Workstation.standIn().use { server ->
        playAll(server.url)
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        compose.onNodeWithContentDescription("暂停").performClick()
        waitUntil { !it.playing }
        compose.onNodeWithContentDescription("播放").performClick()
        waitUntil { it.playing }
        compose.onNodeWithContentDescription("下一首").performClick()
        waitUntil { it.currentTrack?.title == "Radio" }
        compose.onNodeWithContentDescription("打开播放器").performClick()
        inPlayer("暂停").performClick()
        seek(1_000f)
        // The seek lands within a second of its target, and playback stays paused after it.
        waitUntil { !it.playing && it.positionMs in 1_000L..2_000L }
        // Within the first three seconds previous goes to the previous track, later it restarts the track.
        inPlayer("上一首").performClick()
        waitUntil { it.currentTrack?.title == "Morning" && it.playing }
        inPlayer("下一首").performClick()
        // Waits for seekable before seeking, so the 20-second seek is not lost while the new track
        // loads.
        waitUntil { it.currentTrack?.title == "Radio" && it.seekable }
        seek(20_000f)
        waitUntil { it.positionMs >= 20_000L }
        inPlayer("上一首").performClick()
        waitUntil { it.currentTrack?.title == "Radio" && it.positionMs < 20_000L }
        inPlayer("随机播放").performClick()
        waitUntil { it.shuffle }
        inPlayer("关闭随机播放").assertExists()
        // Each label shows the current mode, and a click moves to the next mode: OFF to ALL, ALL
        // to ONE, then ONE back to OFF. After the loop the first label shows again.
        for ((label, mode) in listOf("顺序播放" to Player.REPEAT_MODE_ALL, "列表循环" to Player.REPEAT_MODE_ONE, "单曲循环" to Player.REPEAT_MODE_OFF)) {
            compose.onNodeWithText(label).performClick()
            waitUntil { it.repeatMode == mode }
        }
        compose.onNodeWithText("顺序播放").assertExists()
    }

    @Test
    fun aMissingFileShowsItsErrorAndRetryPlaysItWhenItIsBack() {
        val folder = Workstation.folder()
        Workstation.standIn(folder).use { server ->
            Workstation.connect(compose, server.url)
            val file = File(folder, "Alice - Morning.wav")
            // The file is moved beside the folder rather than deleted, so renaming it back
            // restores the same audio.
            val away = File(folder.parentFile, "${folder.name}-away.wav")
            file.renameTo(away)
            compose.onNodeWithText("Morning").performClick()
            // Tapping the track streams a file the server no longer has, and the resulting error
            // is shown as this text.
            waitUntil { it.error == "服务器上找不到这首歌曲的音频" }
            compose.onNodeWithContentDescription("打开播放器").performClick()
            away.renameTo(file)
            // Retry is pressed only after the file is back, so the same track now loads and the
            // error clears.
            compose.onNodeWithText("重试").performClick()
            waitUntil { it.error == null && it.playing && it.durationMs == 30_000L }
        }
    }

    @Test
    fun queueSheetPlaysATappedEntryAndRemovesALongPressedOne(): Unit = Workstation.standIn().use { server ->
        playAll(server.url)
        compose.onNodeWithContentDescription("打开播放器").performClick()
        inPlayer("播放队列").performClick()
        compose.onNodeWithText("播放队列 · 4 首").assertExists()
        // A row is matched by its 1-based position and its title together; Evening is third of
        // four.
        compose.onNode(hasText("3") and hasText("Evening")).performClick()
        waitUntil { it.currentTrack?.title == "Evening" }
        // A long press on the second entry, Radio, removes it and leaves the other three in order.
        compose.onNode(hasText("2") and hasText("Radio")).performTouchInput { longClick() }
        waitUntil { it.queue.map { track -> track.title } == listOf("Morning", "Evening", "Night") }
        compose.onNodeWithText("播放队列 · 3 首").assertExists()
    }

    @Test
    fun aNewProcessOpensOnTheCachedLibraryAndRestoresTheQueue(): Unit = Workstation.standIn().use { server ->
        val connection = ServerConnection.create(server.url, Workstation.PASSWORD)
        val tracks = runBlocking { WorkstationRepository(app).fetch(connection) }.tracks
        CredentialStore(app).save(connection)
        // The cached library holds only the first track, with refresh time 1, while all four
        // tracks are stored as the queue, so the two sources can be told apart.
        WorkstationRepository(app).save(WorkstationLibrary(connection.baseUrl.toString(), 1L, tracks.take(1)))
        WorkstationPlaybackStore(app).saveQueue(connection, tracks)
        WorkstationPlaybackStore(app).savePosition(2, 12_000L, Player.REPEAT_MODE_ALL, true)
        // What a new process does at start: the app restores the connection, the service the queue.
        app.onCreate()
        Workstation.playbackService()
        val controller = Workstation.controller(compose)
        // Four items at index 2, 12 s, repeat ALL and shuffle on match the stored queue and
        // savePosition's arguments, so the service restored from the store and not from the
        // one-track cache.
        assertEquals(
            listOf(4, 2, 12_000L, Player.REPEAT_MODE_ALL, true),
            listOf(controller.mediaItemCount, controller.currentMediaItemIndex, controller.currentPosition, controller.repeatMode, controller.shuffleModeEnabled),
        )
        // Made directly, so its first state can be read before the refresh answers.
        val vm = WorkstationViewModel(app)
        // The first state is the cached one-track library, marked cached, with refreshedAt 1.
        assertEquals(Triple(true, 1L, tracks.take(1)), vm.state.value.let { Triple(it.cached, it.refreshedAt, it.tracks) })
        // The refresh from the server then replaces it with all four tracks and clears cached.
        Workstation.until(compose) { vm.state.value.tracks == tracks && !vm.state.value.cached }
    }

    @Test
    fun aQueueForAnotherServerIsNotRestoredAndPlayResumesTheStoredOne(): Unit = Workstation.standIn().use { server ->
        val connection = ServerConnection.create(server.url, Workstation.PASSWORD)
        val tracks = runBlocking { WorkstationRepository(app).fetch(connection) }.tracks
        val store = WorkstationPlaybackStore(app)
        // The queue is saved under a connection to port 9 on loopback, whose base URL differs from
        // the server's.
        store.saveQueue(ServerConnection.create("http://127.0.0.1:9/", Workstation.PASSWORD), tracks)
        store.savePosition(1, 5_000L, Player.REPEAT_MODE_OFF, false)
        app.connection = connection
        Workstation.playbackService()
        val controller = Workstation.controller(compose)
        // The stored queue belongs to another server, so the service starts with no items.
        assertEquals(0, controller.mediaItemCount)
        store.saveQueue(connection, tracks)
        // Calling play on the empty controller loads the queue now stored for this server and
        // resumes at index 1 from 5 s.
        controller.play()
        Workstation.until(compose) { controller.mediaItemCount == 4 && controller.currentMediaItemIndex == 1 && controller.currentPosition >= 5_000L && controller.isPlaying }
    }
}
