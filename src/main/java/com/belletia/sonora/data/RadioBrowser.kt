/*
 * Looks up internet radio stations on a radio-browser server. The three public queries (by name,
 * by tag, and most clicked) all go through one helper. It resolves the path against baseUrl, adds
 * the caller's parameters plus hidebroken=true, and parses the JSON array into Station records.
 * Any failure, whether a bad URL, an error status, a network error or bad JSON, gives an empty
 * list.
 */
package com.belletia.sonora.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Internet radio stations from a radio-browser server. */
object RadioBrowser {
    /** A setting: the public radio-browser API, or a stand-in. */
    var baseUrl = "https://all.api.radio-browser.info/"

    /**
     * Field names match the server's JSON keys. Every field has a default, so Gson can build a
     * Station even when keys are missing.
     */
    data class Station(
        val stationuuid: String = "",
        val name: String? = null,
        val url: String? = null,
        val favicon: String? = null,
        val tags: String? = null,
    )

    private val client = OkHttpClient()
    private val listType = object : TypeToken<List<Station>>() {}.type

    suspend fun search(q: String, limit: Int = 60): List<Station> = stations("json/stations/search", "name" to q, "limit" to "$limit")

    suspend fun byTag(tag: String, limit: Int = 60): List<Station> = stations("json/stations/search", "tag" to tag, "limit" to "$limit")

    /**
     * The limit goes into the path here, not the query: top(20) requests
     * json/stations/topclick/20.
     */
    suspend fun top(limit: Int = 60): List<Station> = stations("json/stations/topclick/$limit")

    // Radio is a side dish: a failed lookup gives an empty list instead of an error.
    private suspend fun stations(path: String, vararg query: Pair<String, String>): List<Station> = withContext(Dispatchers.IO) {
        try {
            // The path is resolved relative to baseUrl, so any path in baseUrl is kept only if it
            // ends with '/'.
            val url = baseUrl.toHttpUrl().resolve(path)!!.newBuilder()
                .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
                .addQueryParameter("hidebroken", "true")
                .build()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                // orEmpty covers a body that is the JSON literal null.
                Gson().fromJson<List<Station>>(response.body!!.charStream(), listType).orEmpty()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
