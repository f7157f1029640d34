package com.belletia.sonora

import com.belletia.sonora.data.AppUpdate
import com.belletia.sonora.data.RadioBrowser
import com.belletia.sonora.data.Wikipedia
import java.io.File
import java.nio.file.Files

/**
 * The Sonora client's servers as stand-ins from stubs/, started once per JVM over a small library
 * of WAVs written here, with radio-browser, Wikipedia and the update check pointed at them.
 */
object SonoraStandIns {
    const val USER = "ada"
    const val PASSWORD = "s3cret"
    const val UPDATE_VERSION = "0.3.0"

    val dir: File by lazy { Files.createTempDirectory("sonora").toFile().apply { deleteOnExit() } }

    val subsonic by lazy {
        val music = File(dir, "music")
        // Each album folder sits under its artist and is named year - title, with the genre in
        // album.properties.
        album(music, "Aurora Lane", "2019 - Night Drive", "Synthpop", "01 Neon Rain", "02 City Lights")
        album(music, "Aurora Lane", "2021 - Daybreak", "Synthpop", "01 First Light")
        album(music, "The Quiet Tides", "1994 - Harbour", "Folk", "01 Low Tide", "02 Salt")
        album(music, "Miles Apart", "1978 - Blue Hours", "Jazz", "01 Blue Hour")
        // A text file next to Neon Rain's WAV holds the lyric lines that the lyrics tests look
        // for.
        File(music, "Aurora Lane/2019 - Night Drive/01 Neon Rain.txt").writeText("Neon rain on the window\nCity lights in my eyes\n")
        StandIns.start("SubsonicServer", "--user", USER, "--password", PASSWORD, music.path)
    }

    val radio by lazy {
        val stations = File(dir, "stations.txt").apply {
            writeText("Harbour Folk FM\tfolk,acoustic\tIE\nNeon Nights Radio\tsynthpop,electronic\tDE\nBlue Note Jazz\tjazz\tUS\n")
        }
        val tone = File(dir, "radio.wav").also { StandIns.writeWav(it, 5, 330) }
        // Setting RadioBrowser.baseUrl here means any use of radio also points the client at it.
        StandIns.start("RadioBrowserServer", stations.path, tone.path).also { RadioBrowser.baseUrl = it.url }
    }

    val ai by lazy { StandIns.start("AiServer") }

    val wikipedia by lazy {
        val articles = File(dir, "articles.txt").apply {
            writeText("Neon Rain (song)\tNeon Rain is a 2019 synthpop song by Aurora Lane.\nHarbour (album)\tHarbour is a 1994 folk album by The Quiet Tides.\n")
        }
        StandIns.start("WikipediaServer", articles.path).also { Wikipedia.baseUrl = it.url }
    }

    val update by lazy {
        val apk = File(dir, "sonora.apk").apply { writeText("not a real package, only bytes to download") }
        // Offers a version code one above the app's, so the update is always newer.
        StandIns.start("UpdateServer", UPDATE_VERSION, "${BuildConfig.VERSION_CODE + 1}", apk.path).also { AppUpdate.baseUrl = it.url }
    }

    /** Starts them all and points the settings at them; the AI base URL ends in v1 as the client expects. */
    fun startAll(): SonoraStandIns {
        subsonic; radio; ai; wikipedia; update
        return this
    }

    val aiBaseUrl: String get() = ai.url + "v1"

    private fun album(music: File, artist: String, folder: String, genre: String, vararg songs: String) {
        val dir = File(music, "$artist/$folder").apply { mkdirs() }
        File(dir, "album.properties").writeText("genre=$genre\n")
        // Each song gets a different last argument, 300 + 60 × its index: 300, 360, and so on.
        songs.forEachIndexed { i, name -> StandIns.writeWav(File(dir, "$name.wav"), 3, 300 + 60 * i) }
    }
}
