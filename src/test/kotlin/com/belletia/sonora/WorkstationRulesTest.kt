/*
 * Checks the rules under the workstation client without the UI. It covers how ServerConnection
 * normalises and accepts addresses, where WorkstationHttp sends the password, and how tracks
 * derive their stream, cover and cache-key URLs. It also covers how playback snapshots and the
 * stored queue are filtered and tied to one server, how fetched libraries drop bad ids and are
 * cached per server, and how playback errors map to messages. The HTTP tests use LocalServer, a
 * loopback server that records the Authorization header of each request, so a test can count which
 * requests actually arrived.
 */
package com.belletia.sonora

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belletia.sonora.data.ServerConnection
import com.belletia.sonora.data.WorkstationHttp
import com.belletia.sonora.data.WorkstationPlaybackSnapshot
import com.belletia.sonora.data.WorkstationPlaybackStore
import com.belletia.sonora.data.WorkstationRepository
import com.belletia.sonora.data.WorkstationTrack
import com.belletia.sonora.playback.WorkstationStreaming
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** A local HTTP server: answers every request with [status] and [body] (for 3xx, the Location). */
class LocalServer(status: Int = 200, body: String = "[]") : AutoCloseable {
    /** The Authorization header of each request that arrived. */
    val seen: MutableList<String?> = CopyOnWriteArrayList()
    /**
     * Port 0 lets the system choose a free port, and backlog 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Uses the numeric loopback address, which allowsLocalHttp accepts, so plain HTTP to this
     * server is permitted.
     */
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            seen += ex.requestHeaders.getFirst("Authorization")
            // For a 3xx status, the body string becomes the Location header and no body is sent;
            // for any other status, the body is sent as bytes.
            val bytes = if (status in 300..399) ByteArray(0).also { ex.responseHeaders.add("Location", body) } else body.toByteArray()
            // A length of -1 tells HttpServer there is no response body, whereas 0 would mean a
            // chunked body of unknown length.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /**
     * Stops at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/** The rules under the workstation client: addresses, credentials, stream and cover URLs, stored state. */
@RunWith(AndroidJUnit4::class)
class WorkstationRulesTest {
    private val app = ApplicationProvider.getApplicationContext<SonoraApp>()
    /**
     * A LAN address with no scheme and no trailing slash, used by several tests as the server's
     * connection.
     */
    private val lan = ServerConnection.create("192.168.1.5:8080/music", "pw")

    @Test
    fun serverConnectionNormalisesLanAndHttpsAddressesAndRefusesTheRest() {
        // A missing scheme becomes http, and a trailing slash is added to the path.
        assertEquals("http://192.168.1.5:8080/music/", lan.baseUrl.toString())
        // Spaces are trimmed and the user info, query and fragment are dropped, leaving the HTTPS
        // origin with a slash.
        assertEquals("https://music.example.com/", ServerConnection.create(" https://u:p@music.example.com?x=1#top ", "pw").baseUrl.toString())
        // Each refusal throws IllegalArgumentException with its own message: a blank address, an
        // empty password, an unparseable host, and plain HTTP to a public name.
        for ((address, password, message) in listOf(
            Triple(" ", "pw", "请输入服务器地址"),
            Triple("192.168.1.5", "", "请输入访问密码"),
            Triple("http://bad host", "pw", "服务器地址格式不正确"),
            Triple("http://music.example.com", "pw", "公网服务器需要使用 HTTPS 地址"),
        )) assertEquals(message, assertThrows(IllegalArgumentException::class.java) { ServerConnection.create(address, password) }.message)
        val local = listOf("localhost", "127.0.0.1", "10.1.2.3", "172.16.0.1", "172.31.255.1", "192.168.0.1", "169.254.1.1", "nas.local", "[::1]", "[fe80::1]")
        val public = listOf("172.15.0.1", "172.32.0.1", "192.169.0.1", "8.8.8.8", "example.com", "local.example.com", "[2001:db8::1]")
        // Local HTTP is allowed for loopback, 10/8, 172.16/12, 192.168/16, 169.254/16, .local
        // names, and IPv6 loopback and link-local addresses. It is refused just outside those
        // ranges (172.15, 172.32, 192.169), for public hosts, for a name that merely starts with
        // local, and for the 2001:db8 address.
        assertEquals(local.map { true } + public.map { false }, (local + public).map { ServerConnection.allowsLocalHttp("http://$it/".toHttpUrl()) })
    }

    @Test
    fun authSendsThePasswordOnlyToTheConnectedLanServer(): Unit = LocalServer().use { server ->
        LocalServer(302, server.url).use { other ->
            val connection = ServerConnection.create(server.url, "pw")
            // The client takes its connection from the lambda; here that is the connection to
            // server, while other answers 302 pointing at server.
            val client = WorkstationHttp.client { connection }
            // An Authorization header of the caller's is replaced by the server's password.
            client.newCall(Request.Builder().url(server.url + "api/playlist").header("Authorization", "Bearer x").build()).execute().close()
            // Basic credentials with an empty user and the password reached the server, in place
            // of the caller's Bearer token.
            assertEquals(listOf(Credentials.basic("", "pw")), server.seen)
            // Plain HTTP to another origin, or to the server with no connection, never leaves.
            assertThrows(IOException::class.java) { client.newCall(Request.Builder().url(other.url).build()).execute() }
            assertThrows(IOException::class.java) { WorkstationHttp.client { null }.newCall(Request.Builder().url(server.url).build()).execute() }
            // Neither refused call reached a server: other saw nothing, and server still counts
            // only the first request.
            assertEquals(listOf<String?>(), other.seen)
            assertEquals(1, server.seen.size)
            // A redirect from the connected server to another plain-HTTP origin stops at that hop.
            val redirected = WorkstationHttp.client { ServerConnection.create(other.url, "pw") }
            assertThrows(IOException::class.java) { redirected.newCall(Request.Builder().url(other.url).build()).execute() }
            // Here other is the connected server and redirects to server's plain-HTTP origin;
            // server's count staying at one shows the hop was never made.
            assertEquals(1, server.seen.size)
        }
    }

    @Test
    fun streamCoverAndCacheKeyRules() {
        val base = lan.baseUrl
        // Strips the base so expected values read as paths relative to the server, while absolute
        // URLs stay whole.
        fun stream(track: WorkstationTrack) = track.streamUrl(base)?.toString()?.removePrefix(base.toString())
        // An HTTPS url passes, while plain HTTP or user info gives null. A local track uses
        // audioId, then blobId when audioId is blank, then a relative url, but never an absolute
        // url to another host. A bilibili track uses bvid with cid, falls back to aid when cid is
        // blank, and gives null with only cid. A biliaudio track uses sid, and the cd kind gives
        // null even with a url.
        assertEquals(
            listOf(
                "https://cdn.example.com/a.mp3", null, null, "api/audio/a1/open", "api/audio/b1/open", "api/audio/x/open", null,
                "api/bilibili/audio?bvid=BV1&cid=7", "api/bilibili/audio?aid=9", null, "api/bilibili/audio?sid=5", null,
            ),
            listOf(
                WorkstationTrack(kind = "url", url = "https://cdn.example.com/a.mp3"),
                WorkstationTrack(kind = "url", url = "http://cdn.example.com/a.mp3"),
                WorkstationTrack(kind = "url", url = "https://u:p@cdn.example.com/a.mp3"),
                WorkstationTrack(kind = "local", audioId = "a1", blobId = "b0"),
                WorkstationTrack(kind = "local", audioId = " ", blobId = "b1"),
                WorkstationTrack(kind = "local", url = "api/audio/x/open"),
                WorkstationTrack(kind = "local", url = "http://192.168.1.6:8080/music/api/audio/x/open"),
                WorkstationTrack(kind = "bilibili", bvid = "BV1", aid = "9", cid = "7"),
                WorkstationTrack(kind = "bilibili", aid = "9", cid = " "),
                WorkstationTrack(kind = "bilibili", cid = "7"),
                WorkstationTrack(kind = "biliaudio", sid = "5"),
                WorkstationTrack(kind = "cd", url = "https://cdn.example.com/a.mp3"),
            ).map(::stream),
        )
        // A relative cover resolves against the base, and plain HTTP to another host gives null.
        // An HTTPS cover passes. An hdslb address goes through the server's cover endpoint,
        // switched to https and URL-encoded, and a blank cover gives null.
        assertEquals(
            listOf("covers/a.png", null, "https://img.example.com/a.png", "api/bilibili/cover?url=https%3A%2F%2Fi0.hdslb.com%2Fa.jpg", null),
            listOf("covers/a.png", "http://192.168.1.6/a.png", "https://img.example.com/a.png", "http://i0.hdslb.com/a.jpg", " ")
                .map { WorkstationTrack(cover = it).coverUrl(base)?.removePrefix(base.toString()) },
        )
        // Plain HTTP covers only from a LAN server's own origin.
        assertNull(WorkstationTrack(cover = "http://music.example.com/a.png").coverUrl("http://music.example.com/".toHttpUrl()))
        val track = WorkstationTrack(id = "1", kind = "bilibili", bvid = "BV1", url = "https://x/a")
        // The cache key ignores url and title for this bilibili track, changes with cid or with
        // the base URL, and for a url-kind track includes the url itself.
        assertEquals(track.cacheKey(base), track.copy(url = "https://x/b", title = "t").cacheKey(base))
        assertNotEquals(track.cacheKey(base), track.copy(cid = "2").cacheKey(base))
        assertNotEquals(track.cacheKey(base), track.cacheKey("https://other.example.com/".toHttpUrl()))
        assertNotEquals(track.copy(kind = "url").cacheKey(base), track.copy(kind = "url", url = "https://x/b").cacheKey(base))
    }

    @Test
    fun playableSnapshotsAndTheStoredQueueBelongToTheirServer() {
        val a = WorkstationTrack(id = "a", kind = "local", audioId = "a")
        val b = WorkstationTrack(id = "b", kind = "local", audioId = "b")
        val none = WorkstationTrack(id = "n", kind = "url", url = "http://x/n")
        // Unplayable tracks are dropped and the index shifts from 2 to 1 as the earlier track
        // goes, keeping 500 ms; the fourth value becomes 0 when it is 7.
        assertEquals(WorkstationPlaybackSnapshot(listOf(a, b), 1, 500, 0), WorkstationPlaybackSnapshot(listOf(a, none, b), 2, 500, 7).playable(lan))
        // When the current track is the one dropped, index 0 now names the next playable track,
        // the position resets to 0, and a fourth value of 2 is kept.
        assertEquals(WorkstationPlaybackSnapshot(listOf(a, b), 0, 0, 2), WorkstationPlaybackSnapshot(listOf(none, a, b), 0, 500, 2).playable(lan))
        // A snapshot with no playable track gives null.
        assertNull(WorkstationPlaybackSnapshot(listOf(none)).playable(lan))
        val store = WorkstationPlaybackStore(app)
        store.saveQueue(lan, listOf(a, none, b))
        store.savePosition(2, 900, 1, true)
        // The saved index 2 points at b in the stored list; load drops none, shifts the index to
        // 1, and keeps 900 ms, the value 1 and true.
        assertEquals(WorkstationPlaybackSnapshot(listOf(a, b), 1, 900, 1, true), store.load(lan))
        // A connection to another host gets null, so a stored queue loads only for the server it
        // was saved under.
        assertNull(store.load(ServerConnection.create("192.168.1.6:8080/music", "pw")))
    }

    @Test
    fun fetchDropsBlankAndRepeatedIdsAndTheCacheIsPerServer(): Unit = LocalServer(body = """[{"id":"a","title":"A"},{"id":" "},{"id":"a","title":"A2"},{"id":"b"}]""").use { server ->
        val connection = ServerConnection.create(server.url, "pw")
        val repository = WorkstationRepository(app)
        val library = runBlocking { repository.fetch(connection) }
        // The blank id is dropped and the second a is ignored, so the first a keeps title A, and b
        // has no title.
        assertEquals(listOf("a" to "A", "b" to null), library.tracks.map { it.id to it.title })
        repository.save(library)
        assertEquals(library, repository.cached(connection))
        // The cache is keyed by server, so lan, a different address, finds nothing.
        assertNull(repository.cached(lan))
    }

    @Test
    fun streamingErrorMessages() {
        // Builds the PlaybackException that a bad HTTP status produces, carrying the given code,
        // an empty URI and no body.
        fun http(code: Int) = PlaybackException(null, InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec(android.net.Uri.EMPTY), ByteArray(0)), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // 401 and 403 share one message and 404 has its own, while other codes show their number.
        // Connection failures and timeouts share a message, as do a malformed container and an
        // unsupported format, and anything else falls to a general message.
        assertEquals(
            listOf("访问密码错误或已失效，请重新连接", "访问密码错误或已失效，请重新连接", "服务器上找不到这首歌曲的音频", "服务器无法提供音频（HTTP 500）", "网络连接失败，请检查网络后重试", "网络连接失败，请检查网络后重试", "无法播放这首歌曲的音频格式", "无法播放这首歌曲的音频格式", "播放失败，请稍后重试"),
            listOf(
                http(401), http(403), http(404), http(500),
                PlaybackException(null, null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED),
                PlaybackException(null, null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT),
                PlaybackException(null, null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED),
                PlaybackException(null, null, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED),
                PlaybackException(null, null, PlaybackException.ERROR_CODE_UNSPECIFIED),
            ).map(WorkstationStreaming::errorMessage),
        )
    }
}
