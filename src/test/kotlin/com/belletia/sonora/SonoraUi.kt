package com.belletia.sonora

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belletia.sonora.data.AppUpdate
import com.belletia.sonora.data.SonoraPrefs
import com.belletia.sonora.ui.SonoraViewModel
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** The steps that the Sonora start and the Sonora tests share. */
object Sonora {
    var debugVm: SonoraViewModel? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs the main looper, where the view model's coroutines resume, and the screen until [done]
     * holds; the clock moves on by 20 ms a turn, so the player and the view model's delays move too.
     */
    fun waitUntil(compose: ComposeTestRule? = null, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out " + (compose?.let { texts(it) }) + " " + debugVm?.let { "${it.controller?.playbackState} ${it.controller?.playWhenReady} ${it.controller?.isPlaying} ${it._isPlaying.value} ${it._similar.value} ${it._similarSeed.value} ${it.error.value}" } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose?.waitForIdle()
            Thread.sleep(10)
        }
        compose?.waitForIdle()
    }

    /** The stand-ins up and the AI settings saved; the login saved when [login]; the update offered when [update]. */
    fun prepare(login: Boolean = true, update: Boolean = false) {
        val standIns = SonoraStandIns.startAll()
        // Robolectric's AudioTrack takes any amount at once; pacing the writes plays in real time.
        ShadowAudioTrack.addAudioDataListener { _, data, format -> Thread.sleep(data.size * 1000L / (format.sampleRate * format.channelCount * 2)) }
        AppUpdate.baseUrl = if (update) standIns.update.url else ""
        val prefs = SonoraPrefs(app)
        if (login) prefs.save(standIns.subsonic.url, SonoraStandIns.USER, SonoraStandIns.PASSWORD)
        prefs.putString("ai_base_url", standIns.aiBaseUrl)
        prefs.putString("ai_model", "stand-in")
    }

    private fun loaded(vm: SonoraViewModel, compose: ComposeTestRule? = null) =
        vm.also { waitUntil(compose) { vm.albums.isNotEmpty() && vm.taste.artists.isNotEmpty() } }

    /** A view model signed in to the Subsonic stand-in with its library loaded. */
    fun signedIn(): SonoraViewModel {
        prepare()
        return loaded(SonoraViewModel(app))
    }

    /** SonoraActivity started after [prepare], and its view model (with the library loaded when signed in). */
    fun launch(compose: ComposeTestRule, login: Boolean = true, update: Boolean = false): SonoraViewModel {
        prepare(login, update)
        var vm: SonoraViewModel? = null
        ActivityScenario.launch(SonoraActivity::class.java).onActivity { vm = ViewModelProvider(it)[SonoraViewModel::class.java] }
        debugVm = vm
        return if (login) loaded(vm!!, compose) else vm!!
    }

    /** What the screen shows: each text, field value and icon label, top to bottom. */
    fun texts(compose: ComposeTestRule): List<String> {
        fun of(node: SemanticsNode): List<String> = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ).filter { it.isNotBlank() } + node.children.flatMap(::of)
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::of)
    }
}
