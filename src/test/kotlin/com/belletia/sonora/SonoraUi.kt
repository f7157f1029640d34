package com.belletia.sonora

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belletia.sonora.data.SonoraPrefs
import com.belletia.sonora.ui.SonoraViewModel
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The steps that the Sonora start and the Sonora tests share. */
object Sonora {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Runs the main looper (the view model's coroutines, 20 ms of its clock a turn) and the screen until [done]. */
    fun waitUntil(compose: ComposeTestRule? = null, done: () -> Boolean) {
        // A real-time limit of 30 s, however far the looper's clock has moved.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out on a screen showing ${compose?.let(::texts)}" }
            // Advances the main looper's clock 20 ms and runs what fell due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose?.waitForIdle()
            // Gives the player and network threads real time to answer between turns.
            Thread.sleep(10)
        }
        // Once more, so the screen reflects the state that met done.
        compose?.waitForIdle()
    }

    /** The stand-ins up (the update stand-in always offers an update) and the AI settings saved; the login saved when [login]. */
    fun prepare(login: Boolean = true) {
        val standIns = SonoraStandIns.startAll()
        val prefs = SonoraPrefs(app)
        // Without login the app opens on the sign-in screen.
        if (login) prefs.save(standIns.subsonic.url, SonoraStandIns.USER, SonoraStandIns.PASSWORD)
        prefs.putString("ai_base_url", standIns.aiBaseUrl)
        prefs.putString("ai_model", "stand-in")
    }

    /**
     * Both the albums and the taste artists must have arrived.
     */
    fun loaded(vm: SonoraViewModel, compose: ComposeTestRule? = null) =
        vm.also { waitUntil(compose) { vm.albums.isNotEmpty() && vm.taste.artists.isNotEmpty() } }

    /** A view model signed in to the Subsonic stand-in with its library loaded. */
    fun signedIn() = prepare().let { loaded(SonoraViewModel(app)) }
}

/** The Sonora screen tests: SonoraActivity as started by [Sonora.launch], and what they look for on it. */
@Config(shadows = [RealTimeAudioTrack::class])
abstract class SonoraScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until launch, so close has nothing to do in tests that never launched.
     */
    var scenario: ActivityScenario<SonoraActivity>? = null

    /** SonoraActivity started after [Sonora.prepare], its update offer put off unless [offer], and its view model (with the library loaded when signed in). */
    fun launch(login: Boolean = true, offer: Boolean = false): SonoraViewModel {
        Sonora.prepare(login)
        // The activity's view model factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        var vm: SonoraViewModel? = null
        scenario = ActivityScenario.launch(SonoraActivity::class.java).onActivity { vm = ViewModelProvider(it)[SonoraViewModel::class.java] }
        // The offer always comes, so it also marks the activity as up.
        waitFor { shows("Update available") }
        if (!offer) compose.onNodeWithText("Later").performClick()
        return if (login) Sonora.loaded(vm!!, compose) else vm!!
    }

    @After
    fun close() {
        scenario?.close()
    }

    fun signIn(password: String) {
        // Replaces whatever the field already holds.
        compose.onNodeWithText("Server URL").performTextReplacement(SonoraStandIns.subsonic.url)
        compose.onNodeWithText("Username").performTextReplacement(SonoraStandIns.USER)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    fun waitFor(done: () -> Boolean) = Sonora.waitUntil(compose, done = done)
    /**
     * shows matches substrings of text; has matches whole content descriptions.
     */
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun has(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    // The full player lies over the mini player, so the last of two alike is the full player's.
    fun tap(description: String) = compose.onAllNodesWithContentDescription(description).onLast().performClick()
}
