/*
 * Tests home's selection rules without a screen. Robolectric provides the Application and its
 * SharedPreferences. The SonoraViewModel tests fill its backing flows (_albums, _taste,
 * _recentAlbums) by hand and read tonightsPick or trialExpired. buildTaste and neverPlayed are
 * plain functions called with lists built here.
 */
package com.belletia.sonora.ui

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.data.Album
import com.belletia.sonora.data.Song
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under home's pick, its "never played" badge and the trial. */
@RunWith(AndroidJUnit4::class)
class HomeRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun tonightsPickTakesTheDaysTurnAndEveryThirdDayGoesOutsideTheTaste() {
        val vm = SonoraViewModel(app)
        val liked = (1..40).map { Album("a$it", "Liked $it", "Fav") }
        val other = Album("b", "Other", "Stranger")
        vm._albums.value = liked + other
        vm._taste.value = SonoraViewModel.Taste(mapOf("Fav" to 2), emptyMap(), emptyMap())
        val day = LocalDate.now().toEpochDay()
        // For example, epoch day 19000 gives 19000 % 3 = 1 and 19000 % 40 = 0, so the pick is
        // liked[0]. Day 19001 gives a remainder of 2, so the pick is the Stranger album outside
        // the taste.
        assertEquals(if (day % 3 == 2L) other else liked[(day % 40).toInt()], vm.tonightsPick())
        // The pick depends only on the day and the state, so two calls in a row agree.
        assertEquals(vm.tonightsPick(), vm.tonightsPick())
        // Recent albums come first; with no taste the day alone picks among them.
        vm._recentAlbums.value = listOf(other, liked[0])
        vm._taste.value = SonoraViewModel.Taste(emptyMap(), emptyMap(), emptyMap())
        // With recent albums [other, liked[0]], an even epoch day picks other and an odd one picks
        // liked[0].
        assertEquals(vm.recentAlbums[(day % 2).toInt()], vm.tonightsPick())
        vm._albums.value = emptyList()
        vm._recentAlbums.value = emptyList()
        // With no albums at all there is nothing to pick, and the result is null rather than an
        // exception.
        assertEquals(null, vm.tonightsPick())
    }

    @Test
    fun tasteWeighsLibraryThreeRecentAndStarredAlbumsTwoStarredSongsOne() {
        val harbour = Album("1", "Harbour", "Tides", genre = "Folk", year = 1994)
        val taste = buildTaste(
            listOf(harbour, Album("2", "Untitled", " ", genre = "", year = 999)),
            listOf(harbour),
            listOf(Song("9", "Salt", "Lane", genre = "Folk", year = 1995)),
            listOf(Album("3", "Daybreak", "Tides", genre = "Synthpop", year = 2021)),
        )
        // Tides gets 3 for Harbour in the library, 2 for Harbour as a recent album and 2 for the
        // starred Daybreak, which makes 7. Lane gets 1 for the starred song. The blank artist " ",
        // the empty genre and the year 999 add nothing.
        assertEquals(mapOf("Tides" to 7, "Lane" to 1), taste.artists)
        // Folk gets 3 + 2 + 1 = 6 from the library, the recent album and Salt; Synthpop gets 2
        // from Daybreak.
        assertEquals(mapOf("Folk" to 6, "Synthpop" to 2), taste.genres)
        assertEquals(mapOf(1990 to 6, 2020 to 2), taste.decades)
    }

    @Test
    fun neverPlayedTrustsServerCountsElseThisDevicesPlays() {
        val counted = listOf(Album("1", playCount = 0), Album("2", playCount = 3), Album("3"), Album("localalbum-4"))
        // Once any album has a server count, the counts decide. Album 1 has a count of 0, so it is
        // listed even though this device played it. Album 2, with 3 plays, is dropped. Album 3 has
        // no count and is listed, while localalbum-4 is left out.
        assertEquals(listOf("1", "3"), neverPlayed(counted, setOf("1")).map { it.id })
        val uncounted = listOf(Album("1"), Album("2"), Album("localalbum-4"))
        // With no counts anywhere, this device's set decides: album 1 was played here, so only 2
        // and localalbum-4 remain.
        assertEquals(listOf("2", "localalbum-4"), neverPlayed(uncounted, setOf("1")).map { it.id })
        assertEquals(emptyList<Album>(), neverPlayed(emptyList(), emptySet()))
    }

    @Test
    fun theTrialRunsFourteenDaysFromTheFirstLaunchStoredOnce() {
        val prefs = app.getSharedPreferences("sonora", Context.MODE_PRIVATE)
        // The first view model built on a clean preference file writes first_launch.
        assertFalse(SonoraViewModel(app).trialExpired)
        val first = prefs.getLong("first_launch", 0)
        assertTrue(first > 0)
        assertFalse(SonoraViewModel(app).trialExpired)
        // A second construction keeps the stored time rather than resetting it.
        assertEquals(first, prefs.getLong("first_launch", 0))
        val day = 24L * 60 * 60 * 1000
        // commit writes synchronously, so the view model built on the next line reads the new
        // time. Thirteen days is still inside the trial and fifteen is past it.
        prefs.edit().putLong("first_launch", System.currentTimeMillis() - 13 * day).commit()
        assertFalse(SonoraViewModel(app).trialExpired)
        prefs.edit().putLong("first_launch", System.currentTimeMillis() - 15 * day).commit()
        assertTrue(SonoraViewModel(app).trialExpired)
    }
}
