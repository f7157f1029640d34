package com.belletia.sonora

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.data.SonoraPrefs
import com.belletia.sonora.data.Subsonic
import com.belletia.sonora.ui.SelMode
import com.belletia.sonora.ui.SonoraViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Sign-in, tabs, settings, stats, selection, search with the device's songs, the update and the offline banner, through SonoraActivity. */
@RunWith(AndroidJUnit4::class)
class SonoraAppTest : SonoraScreenTest() {
    /**
     * isSelectable narrows the match to the tab when the same words also appear as plain text.
     * onNode fails if more than one node matches.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    @Test
    fun signInTabsAndSignOut() {
        // With login = false no credentials are saved, so the sign-in form shows. The first
        // attempt uses a wrong password to check the error text.
        val vm = launch(login = false)
        signIn("wrong")
        waitFor { shows("Wrong username or password") }
        signIn(SonoraStandIns.PASSWORD)
        // Albums load only after a successful sign-in, so this waits on the view model rather than
        // the screen.
        waitFor { vm.albums.isNotEmpty() }
        for (label in listOf("Library", "Playlists", "Radio", "Home", "Settings")) {
            tab(label).performClick()
            // Lets the new selection recompose before each tab is asserted selected.
            compose.waitForIdle()
            tab(label).assertIsSelected()
        }
        // Sign out can lie below the visible part of settings, so it is scrolled into view before
        // the click.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitFor { shows("Sign in to your Subsonic server") }
        // Signing out must also clear the stored password, not only return to the form.
        assertNull(vm.prefs.pass)
    }

    @Test
    fun settingsSleepTimerAndStats() {
        val vm = launch()
        // Queues every song of the library and plays it, so the sleep timer has playback to stop.
        vm.playSongs(runBlocking { vm.gatherSongs(vm.albums) }, 0)
        tab("Settings").performClick()
        compose.onNodeWithText("15 min").performScrollTo().performClick()
        waitFor { shows("Pausing in 15 min") }
        // The countdown has started, but playback is still running.
        assertTrue(vm.controller!!.playWhenReady)
        compose.onNodeWithText("AI base URL").performTextReplacement("http://127.0.0.1:9/v1")
        compose.onNodeWithText("Model").performTextReplacement("other")
        compose.onNodeWithText("Translate into").performTextReplacement("German")
        compose.onNodeWithText("Save AI settings").performScrollTo().performClick()
        waitFor { shows("AI settings saved") }
        // The snackbar's time passes, so it no longer lies over the buttons.
        compose.mainClock.advanceTimeBy(5_000)
        // A fresh SonoraPrefs reads what was persisted, so this proves the values were stored and
        // not only held in the view model.
        val prefs = SonoraPrefs(Sonora.app)
        assertEquals(listOf("http://127.0.0.1:9/v1", "other", "German"), listOf("ai_base_url", "ai_model", "ai_lang").map { prefs.string(it, "") })
        // Advances the main looper's clock by 14 of the 15 minutes; the countdown then reads 1
        // min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        waitFor { shows("Pausing in 1 min") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // The last minute pauses the player and turns the timer back to Off.
        waitFor { shows("Off") && !vm.controller!!.playWhenReady }
        compose.onNodeWithText("Your listening stats").performScrollTo().performClick()
        waitFor { shows("Top genres") }
        val texts = texts(compose)
        // The rows under Top artists are a name followed by a count, so the texts between the two
        // headings pair up. For example [A, 5, B, 3] gives [[A, 5], [B, 3]].
        val rows = texts.subList(texts.indexOf("Top artists") + 1, texts.indexOf("Top genres")).chunked(2)
        // The set of names shown equals the artists of the taste profile.
        assertEquals(vm.taste.artists.keys, rows.map { it[0] }.toSet())
        // Counts already appear in descending order.
        assertEquals(rows.map { it[1].toInt() }.sortedDescending(), rows.map { it[1].toInt() })
    }

    @Test
    fun selectionBarActions() {
        val vm = launch()
        val songs = runBlocking { vm.gatherSongs(vm.albums) }
        // What a long press on a song or an album row does.
        vm.toggleSelect(songs[0])
        vm.toggleSelect(songs[1])
        // Two selected songs bring up the selection bar with their count.
        waitFor { shows("2 songs selected") }
        tap("Play selection")
        // Play selection makes the queue exactly those two songs and leaves selection mode.
        waitFor { vm._queue.value == songs.take(2) && vm.selMode.value == SelMode.NONE }
        val harbour = vm.albums.first { it.name == "Harbour" }
        // An album is selected as a whole.
        vm.toggleSelect(harbour)
        waitFor { shows("1 album selected") }
        tap("Add to queue")
        // The queue already held Blue Hour and First Light; Harbour's Low Tide and Salt are
        // appended after them, and the bar goes away.
        waitFor { vm._queue.value.map { it.title } == listOf("Blue Hour", "First Light", "Low Tide", "Salt") && !shows("selected") }
        vm.toggleSelect(harbour)
        tap("Clear selection")
        // Clear selection removes the bar without any action on the album.
        waitFor { !shows("selected") }
        vm.toggleSelect(harbour)
        tap("Add to playlist")
        // Add to playlist opens the playlist picker, which offers to make a new playlist.
        waitFor { vm._pickerOpen.value && shows("New playlist") }
    }

    @Test
    fun searchMergesDeviceSongsOnceTheAudioPermissionIsGrantedPlaysThemRemembersAndSaysNoMatches() {
        // Registers DeviceSongs under the authority MediaStore uses, before launch, so the app's
        // audio query reaches it.
        Robolectric.setupContentProvider(DeviceSongs::class.java, "media")
        val vm = launch()
        // SonoraActivity asked at start; the user says yes and the system answers the activity.
        scenario!!.onActivity {
            // The activity must have asked for exactly the audio permission.
            val ask = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(SonoraViewModel.AUDIO_PERMISSION), ask.requestedPermissions.toList())
            // The grant goes to the shadow app before the result callback, so a permission check
            // made inside the callback already sees it.
            shadowOf(Sonora.app).grantPermissions(SonoraViewModel.AUDIO_PERMISSION)
            it.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        tab("Library").performClick()
        compose.onNodeWithText("Search artists, albums and songs").performClick()
        // The test relies on the open search having exactly one text-accepting node.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("tide")
        // "tide" matches Low Tide on the server and Riptide Demo on the device, so the songs
        // section counts 2.
        waitFor { shows("Riptide Demo") && shows("Songs (2)") }
        compose.onNodeWithText("Low Tide").assertExists()
        compose.onNodeWithText("Play").performClick()
        // Play queues the matches with the server's song first and the device song second.
        waitFor { vm._queue.value.map { it.title } == listOf("Low Tide", "Riptide Demo") }
        // The device song's id comes from its MediaStore row id 7.
        assertEquals("local-7", vm._queue.value[1].id)
        // performScrollToNode fails unless the artist The Quiet Tides is somewhere further down
        // the results.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("The Quiet Tides"))
        // The query is remembered as the only recent search.
        assertEquals(listOf("tide"), vm._recentSearches.value)

        field.performTextReplacement("blue hour")
        // "blue hour" also finds the album Blue Hours.
        waitFor { shows("Blue Hours") }
        field.performTextReplacement("zzz")
        waitFor { shows("No matches for \"zzz\".") }
        field.performTextClearance()
        // With the field empty, the recent search "tide" is offered, and tapping it runs the query
        // again.
        compose.onNodeWithText("tide").performClick()
        waitFor { shows("Riptide Demo") }

        // The self-hosted search asks the server alone.
        Espresso.pressBack()
        compose.onNodeWithText("Self-hosted search").performClick()
        // The same query, now sent only to the server.
        compose.onNode(hasSetTextAction()).performTextInput("tide")
        // The player below still names the queue's songs, so the count tells that the device's song is left out.
        waitFor { shows("Songs (1)") && shows("Low Tide") }
    }

    /** MediaStore's audio table with one song of the device; Robolectric has no media provider. */
    class DeviceSongs : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores selection, arguments and sort, and returns one row whose values are matched to
         * the projection by position. MatrixCursor.addRow throws IllegalArgumentException when the
         * projection's column count differs from the row's six values.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf(7L, "Riptide Demo", "Me", "Phone", 3L, 95_000L)) }
        /**
         * Writes change nothing, reporting null or zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun updateOfferDownloadAndInstall() {
        // offer = true leaves the update dialog open.
        val vm = launch(login = false, offer = true)
        assertTrue(shows("Sonora ${SonoraStandIns.UPDATE_VERSION} is available. Update now?"))
        compose.onNodeWithText("Update now").performClick()
        // The download is over once the view model's update offer is cleared and the banner is
        // gone.
        waitFor { vm.update.value == null && !shows("Update available") }
        val install = shadowOf(Sonora.app).nextStartedActivity
        // The finished download starts an install intent for the app's package type, through the
        // app's content URI.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.belletia.sonora.files/updates/sonora-${BuildConfig.VERSION_CODE + 1}.apk", install.data.toString())
        assertEquals("not a real package, only bytes to download", File(Sonora.app.cacheDir, "updates").listFiles()!!.single().readText())
    }

    @Test
    fun offlineBannerAndRefreshOnReturn() {
        val vm = launch()
        // The shadow ConnectivityManager exposes the callbacks the app registered. Calling onLost
        // on each of them simulates losing the network.
        val callbacks = shadowOf(Sonora.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(1)
        callbacks.forEach { it.onLost(network) }
        waitFor { shows("You're offline") }
        // The library changes meanwhile; coming back reloads it.
        runBlocking { Subsonic.api!!.createPlaylist("Back online") }
        // Restoring the network must both hide the banner and reload the playlists.
        callbacks.forEach { it.onAvailable(network) }
        waitFor { !shows("You're offline") && vm._playlists.value.any { it.name == "Back online" } }
    }
}
