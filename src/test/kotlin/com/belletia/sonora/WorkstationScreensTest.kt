/*
 * Drives MainActivity through the connection form, the library list, search and groups, refresh
 * and disconnect, and checks what the screens show. Each test connects with Workstation.connect to
 * a server started for it, then waits for visible text with Workstation.waitFor or for state with
 * Workstation.until. The playback service is started when the class is built and stopped after
 * each test, because disconnect also has to clear the player.
 */
package com.belletia.sonora

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.request.SuccessResult
import com.belletia.sonora.data.CredentialStore
import com.belletia.sonora.data.ServerConnection
import com.belletia.sonora.data.WorkstationPlaybackStore
import com.belletia.sonora.data.WorkstationRepository
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The connection form, library and settings as MainActivity shows them, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [RealTimeAudioTrack::class])
class WorkstationScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<SonoraApp>()
    init { Workstation.playbackService() }

    @After
    fun stop() = Workstation.stopPlaybackService()

    @Test
    fun connectRefusesPublicHttpAndWrongPasswordThenShowsTheLibrary(): Unit = Workstation.standIn().use { server ->
        Workstation.connect(compose, "http://music.example.com", "x")
        compose.onNodeWithText("公网服务器需要使用 HTTPS 地址").assertExists()
        Workstation.connect(compose, server.url, "wrong")
        compose.onNodeWithText("访问密码错误或已失效，请重新连接").assertExists()
        Workstation.connect(compose, server.url)
        // Sources label each row; local covers come from the server, bilibili ones through its proxy.
        val shown = texts(compose)
        assertTrue(shown.containsAll(listOf("4 首歌曲", "服务器文件", "B站音频", "B站视频", "Bob · Live")))
        // Two rows come from the server's own files, so that source label appears twice.
        assertEquals(2, shown.count { it == "服务器文件" })
        val base = server.url.toHttpUrl()
        val covers = Workstation.vm(compose).state.value.tracks.mapNotNull { it.coverUrl(base) }
        // One cover is served under covers and the other through the server's api proxy, and both
        // must load through the app's image loader.
        assertEquals(listOf("api", "covers"), covers.map { it.removePrefix(server.url).substringBefore('/') }.sorted())
        for (cover in covers) assertTrue(Workstation.load(compose, cover) is SuccessResult)
    }

    @Test
    fun searchAndGroupsFilterTheList(): Unit = Workstation.standIn().use { server ->
        Workstation.connect(compose, server.url)
        compose.onNodeWithText("Live").performClick()
        Workstation.waitFor(compose, "2 首歌曲")
        compose.onNodeWithText("搜索歌曲").performTextInput("bob")
        Workstation.waitFor(compose, "1 首歌曲")
        compose.onNodeWithText("Evening").assertExists()
        compose.onNodeWithText("Morning").assertDoesNotExist()
        compose.onNodeWithText("bob").performTextClearance()
        compose.onNodeWithText("搜索歌曲").performTextInput("zzz")
        Workstation.waitFor(compose, "没有找到匹配的歌曲")
        compose.onNodeWithText("zzz").performTextClearance()
        compose.onNodeWithText("全部").performClick()
        Workstation.waitFor(compose, "4 首歌曲")
    }

    @Test
    fun refreshReadsTheServerAgainAndKeepsTheLastSyncedLibraryWhenItIsGone() {
        val folder = Workstation.folder()
        val server = Workstation.standIn(folder)
        Workstation.connect(compose, server.url)
        // A fifth file added after the first load appears only once the library is refreshed.
        StandIns.writeWav(File(folder, "Erin - Later.wav"))
        compose.onNodeWithContentDescription("刷新音乐库").performClick()
        Workstation.waitFor(compose, "5 首歌曲")
        // With the server closed, refresh fails but keeps the five synced tracks and marks the
        // count as the last synced library.
        server.close()
        compose.onNodeWithContentDescription("刷新音乐库").performClick()
        Workstation.waitFor(compose, "5 首歌曲 · 显示上次同步的音乐库")
        compose.onNodeWithText("无法连接服务器，请检查网络和地址").assertExists()
    }

    @Test
    fun playAllIsOffWhenNoTrackHasASource(): Unit = LocalServer(body = """[{"id":"a","kind":"url","title":"Plain","url":"http://example.com/a.mp3"}]""").use { server ->
        Workstation.connect(compose, server.url)
        compose.onNodeWithText("缺少服务器音源").assertExists()
        compose.onNodeWithText("播放全部").assertIsNotEnabled()
    }

    @Test
    fun disconnectStopsPlaybackForgetsEverythingAndKeepsTheAddress(): Unit = Workstation.standIn().use { server ->
        Workstation.connect(compose, server.url)
        compose.onNodeWithText("播放全部").performClick()
        Workstation.until(compose) { Workstation.vm(compose).playback.value.playing }
        // Loads one cover so the image caches hold something that disconnect must clear.
        Workstation.load(compose, Workstation.vm(compose).state.value.tracks.firstNotNullOf { it.coverUrl(server.url.toHttpUrl()) })
        compose.onNodeWithContentDescription("连接设置").performClick()
        compose.onNodeWithText(server.url).assertExists()
        compose.onNodeWithText("4 首歌曲").assertExists()
        compose.onNodeWithText("断开连接").performClick()
        compose.onNodeWithText("连接").assertExists()
        // After disconnect the form is back and still holds the server's address.
        compose.onNodeWithText(server.url).assertExists()
        val player = Workstation.controller(compose)
        // The player empties and goes idle once the connection is dropped.
        Workstation.until(compose) { player.mediaItemCount == 0 && player.playbackState == Player.STATE_IDLE }
        val connection = ServerConnection.create(server.url, Workstation.PASSWORD)
        // Credentials, the cached library, the stored queue and both image caches are all emptied.
        assertNull(CredentialStore(app).load())
        assertNull(WorkstationRepository(app).cached(connection))
        assertNull(WorkstationPlaybackStore(app).load(connection))
        assertEquals(0, app.imageLoader.memoryCache!!.size)
        assertEquals(0L, app.imageLoader.diskCache!!.size)
    }
}
