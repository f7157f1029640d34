package com.belletia.sonora.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belletia.sonora.SonoraStandIns
import com.belletia.sonora.data.SonoraPrefs
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** A view model started with a saved login to the Subsonic stand-in, as after signing in. */
fun signedInModel(): SonoraViewModel {
    SonoraStandIns.startAll()
    // The login is saved before the model is built, so the model starts signed in.
    SonoraPrefs(ApplicationProvider.getApplicationContext()).save(SonoraStandIns.subsonic.url, SonoraStandIns.USER, SonoraStandIns.PASSWORD)
    return SonoraViewModel(ApplicationProvider.getApplicationContext())
}

/** Shows the signed-in app, past the update offer that the update stand-in always makes, once home has loaded. */
fun ComposeContentTestRule.showSonora(vm: SonoraViewModel) {
    setContent { SonoraRoot(vm) }
    // The update offer comes on every start here and covers home until dismissed.
    waitForText("Update available")
    onNodeWithText("Later").performClick()
    waitForText("Tonight's pick")
}

/** Waits (idling the main looper) until a node shows [text]. */
fun ComposeContentTestRule.waitForText(text: String) = waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits, running the main looper as the app would, until [done]; for state that no node shows. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        // This fails with "Timed out" after 30 seconds.
        check(System.currentTimeMillis() < end) { "Timed out" }
        // Robolectric's main looper does not run on its own; idling it 20 ms runs posted and
        // delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The sleep gives background threads, such as network calls, time to progress between
        // checks.
        Thread.sleep(10)
    }
}
