package com.belletia.sonora

import android.content.ComponentName
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.request.ImageRequest
import coil.request.ImageResult
import com.belletia.sonora.playback.PlaybackService
import com.belletia.sonora.ui.WorkstationViewModel
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The workstation front end against stubs/WorkstationServer.java: prints the connection form,
 * connects and prints the library. Its name keeps it out of `mvn test`; run it with
 * `mvn -q test -Dtest=WorkstationStart -Dsurefire.failIfNoSpecifiedTests=false`, optionally with
 * -Dworkstation.url=... -Dworkstation.password=... for a server that already runs.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class WorkstationStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Without the property a server is started here from a fresh folder.
        val url = System.getProperty("workstation.url")
        val standIn = if (url == null) Workstation.standIn() else null
        Workstation.playbackService()
        println("== 连接表单 ==\n" + texts(compose).joinToString("\n"))
        Workstation.connect(compose, url ?: standIn!!.url, System.getProperty("workstation.password", Workstation.PASSWORD))
        println("== 音乐库 ==\n" + texts(compose).joinToString("\n"))
        // Only a server started here is closed; the service is stopped so a later session id stays
        // unique.
        standIn?.close()
        Workstation.stopPlaybackService()
    }
}

/**
 * An AudioTrack that plays in real time. Robolectric's own takes any amount at once and counts it
 * as played, so ExoPlayer would race through a queue in a blink; this one holds about a second of
 * audio and plays it at the track's rate from play() until pause() or flush().
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    /**
     * Counted in frames, not bytes.
     */
    private var written = 0L
    private var playedNs = 0L
    private var lastNs = 0L
    private var started = false

    /**
     * Returns frames played: time advances only after play() and while not paused, capped at the
     * length of what was written. At 44100 Hz, 22050 written frames cap playedNs at 500_000_000.
     */
    private fun played(): Long {
        val now = System.nanoTime()
        if (started && track.playState != AudioTrack.PLAYSTATE_PAUSED) playedNs = minOf(playedNs + now - lastNs, written * 1_000_000_000 / track.sampleRate)
        // lastNs moves even while paused, so paused time is never counted later.
        lastNs = now
        return playedNs * track.sampleRate / 1_000_000_000
    }

    private fun write(bytes: Int): Int {
        // More than sampleRate frames (one second) ahead of playback accepts 0 bytes and the
        // writer retries; the check comes first, so the buffer can end up slightly over a second.
        if (written - played() > track.sampleRate) return 0
        // 4 bytes per sample for float, 2 otherwise: 4096 bytes of 16-bit stereo are 1024 frames.
        written += bytes / (track.channelCount * if (track.audioFormat == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2)
        return bytes
    }

    @Implementation
    override fun play() {
        // Resets lastNs first, so time before play() is not counted as played.
        played()
        started = true
        super.play()
    }

    @Implementation
    override fun flush() {
        // Both counts drop to zero, so the head position starts again at 0.
        written = 0
        playedNs = 0
    }

    @Implementation
    override fun getPlaybackHeadPosition() = played().toInt()

    /**
     * Both write paths go through write() and its one-second limit.
     */
    @Implementation
    override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) = write(size)

    @Implementation
    override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) = write(size)
}

typealias Screen = AndroidComposeTestRule<*, MainActivity>

/** The steps that the start and the workstation tests share. */
object Workstation {
    const val PASSWORD = "secret"

    /** Two local tracks, a bilibili video and a bilibili audio; the "Live" group has a cover. */
    fun folder(): File = Files.createTempDirectory("music").toFile().apply {
        // "Artist - Title" names; the Live subfolder is a group.
        for (name in listOf("Alice - Morning", "Dave - Radio [au12345]", "Live/Bob - Evening", "Live/Carol - Night [BV1xx411c7mD]"))
            StandIns.writeWav(File(this, "$name.wav"), seconds = 30)
        // A cover.png inside Live gives that group its cover.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(this, "Live/cover.png"))
        // Deleted only when the JVM exits, as a server may still be reading the folder.
        Runtime.getRuntime().addShutdownHook(Thread { deleteRecursively() })
    }

    fun standIn(dir: File = folder()) = StandIns.start("WorkstationServer", dir.path, PASSWORD)

    private var running: ServiceController<PlaybackService>? = null

    /** The real PlaybackService, which bindService reaches as on a device. */
    fun playbackService() {
        // Stops any earlier service first, so only one session exists.
        stopPlaybackService()
        // Robolectric makes an Application per test, but AndroidViewModelFactory keeps the first
        // one it was given; view models must get this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<SonoraApp>()
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        // Binding with the session service action gives the binder a MediaController connects
        // through.
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        // bindService for this component now returns that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        running = service
    }

    /** Each test ends with it, since a MediaSession's id must be unique in the process. */
    fun stopPlaybackService() {
        running?.destroy()
        running = null
    }

    /** A controller of its own on the PlaybackService, to see what the service's player holds. */
    fun controller(compose: ComposeTestRule): MediaController {
        val app = ApplicationProvider.getApplicationContext<SonoraApp>()
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        // The future completes on the main looper, which until keeps running.
        until(compose) { future.isDone }
        // The future is done, so get() returns without blocking.
        return future.get()
    }

    /**
     * Waits, running what the main looper holds (the session and controllers answer there). Each
     * check moves Robolectric's clock on by about the time the check waits, or else the player's
     * thread, which schedules its work by that clock, can stall with the clock.
     */
    fun until(compose: ComposeTestRule, condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    /** Loads an image as the screens do, through the app's ImageLoader. */
    fun load(compose: ComposeTestRule, url: String): ImageResult {
        val app = ApplicationProvider.getApplicationContext<SonoraApp>()
        // The job completes only as until drives the main looper.
        val job = app.imageLoader.enqueue(ImageRequest.Builder(app).data(url).build()).job
        until(compose) { job.isCompleted }
        // The job is already complete, so await returns at once.
        return runBlocking { job.await() }
    }

    fun vm(compose: Screen) = ViewModelProvider(compose.activity)[WorkstationViewModel::class.java]

    /** Fills the form and waits for the library or the error. */
    fun connect(compose: Screen, url: String, password: String = PASSWORD) {
        compose.onNodeWithText("服务器地址").performTextClearance()
        compose.onNodeWithText("服务器地址").performTextInput(url)
        compose.onNodeWithText("访问密码").performTextClearance()
        compose.onNodeWithText("访问密码").performTextInput(password)
        compose.onNodeWithText("连接").performClick()
        // Done once no longer busy and either connected or showing an error.
        until(compose) { vm(compose).state.value.let { !it.busy && (it.connected || it.error != null) } }
    }

    // Matches whole text only, so "1 首歌曲" never matches "11 首歌曲".
    fun waitFor(compose: ComposeTestRule, text: String) = until(compose) { texts(compose).any { it == text } }
}
