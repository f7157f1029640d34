/*
 * Checks how the Subsonic client signs its requests and reads error answers from the server that
 * SonoraStandIns runs, and that RadioBrowser.search gives an empty list when its host refuses the
 * connection. Subsonic and RadioBrowser are objects shared across the test process. Each test
 * therefore changes their settings only inside try and puts the usual values back in finally, so
 * tests that run later still see the right password and base URL.
 */
package com.belletia.sonora.data

import com.belletia.sonora.SonoraStandIns
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Subsonic client's auth and error envelope, and radio-browser's failure rule, against the stand-ins. */
class SonoraDataTest {
    @Test
    fun subsonicSignsEveryCallAndReadsFailedAnswers() {
        val url = SonoraStandIns.subsonic.url
        try {
            Subsonic.configure("$url//", SonoraStandIns.USER, SonoraStandIns.PASSWORD)
            val a = Subsonic.streamUrl("3")!!.toHttpUrl()
            val b = Subsonic.coverUrl("3")!!.toHttpUrl()
            assertEquals(url + "rest/stream", a.newBuilder().query(null).build().toString())
            assertEquals(listOf("3", "ada", "1.16.1", "sonora", "json"), listOf("id", "u", "v", "c", "f").map { a.queryParameter(it) })
            // The token t must be the lowercase hex MD5 of the password followed by that request's
            // salt s; the test rebuilds it here from the salt it reads back.
            val md5 = MessageDigest.getInstance("MD5").digest((SonoraStandIns.PASSWORD + a.queryParameter("s")).toByteArray())
            assertEquals(md5.joinToString("") { "%02x".format(it) }, a.queryParameter("t"))
            // A fresh salt per request, so a token is never reused.
            assertNotEquals(a.queryParameter("s"), b.queryParameter("s"))
            runBlocking {
                assertEquals("ok", Subsonic.api!!.ping().response!!.status)
                // A missing playlist does not throw: the answer parses, with status "failed" and
                // the server's message in error.
                val missing = Subsonic.api!!.getPlaylist("9999").response!!
                assertEquals("failed", missing.status)
                assertEquals("Not found: 9999", missing.error!!.message)
                Subsonic.configure(url, SonoraStandIns.USER, "wrong")
                assertEquals("Wrong username or password", Subsonic.api!!.ping().response!!.error!!.message)
            }
        } finally {
            Subsonic.configure(url, SonoraStandIns.USER, SonoraStandIns.PASSWORD)
        }
    }

    @Test
    fun radioBrowserGivesNoStationsWhenTheServerCannotBeReached() {
        val base = RadioBrowser.baseUrl
        // Nothing is expected to listen on port 1 of the loopback address, so the request fails at
        // once. search must turn that failure into an empty list instead of throwing.
        RadioBrowser.baseUrl = "http://127.0.0.1:1/"
        try {
            assertTrue(runBlocking { RadioBrowser.search("neon") }.isEmpty())
        } finally {
            RadioBrowser.baseUrl = base
        }
    }
}
