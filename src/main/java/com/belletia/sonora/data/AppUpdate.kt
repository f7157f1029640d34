package com.belletia.sonora.data

import com.belletia.sonora.BuildConfig
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** The update check: a newer build offered by the update server, and its download. */
object AppUpdate {
    data class Info(val version: String = "", val versionCode: Int = 0, val url: String = "")

    /** A setting: where latest.json is served; blank means no update check. */
    var baseUrl = ""

    private val client = OkHttpClient()

    suspend fun check(): Info? = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank()) return@withContext null
        try {
            client.newCall(Request.Builder().url(baseUrl.toHttpUrl().resolve("latest.json")!!).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // Only a higher versionCode with a non-blank url counts as an update. Missing
                // fields keep their 0 or "" defaults and fail this test.
                Gson().fromJson(response.body!!.charStream(), Info::class.java)
                    ?.takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.url.isNotBlank() }
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Downloads the package into [dir] (the cache folder that res/xml/file_paths shares). */
    suspend fun download(info: Info, dir: File): File = withContext(Dispatchers.IO) {
        dir.mkdirs()
        // The file is named by versionCode, so fetching the same build again overwrites the
        // earlier file.
        val file = File(dir, "sonora-${info.versionCode}.apk")
        client.newCall(Request.Builder().url(info.url).build()).execute().use { response ->
            check(response.isSuccessful) { "Download failed (HTTP ${response.code})" }
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        file
    }
}
