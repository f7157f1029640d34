/*
 * Fetches the plain-text intro of the top Wikipedia search hit with a single MediaWiki API
 * request. A search generator limited to one page is combined with the extracts property. Null
 * comes back for a failed request, an answer with no pages, or a blank extract.
 */
package com.belletia.sonora.data

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Background text for the AI prompts: the intro of the best-matching Wikipedia article. */
object Wikipedia {
    /** A setting: the public Wikipedia, or a stand-in. */
    var baseUrl = "https://en.wikipedia.org/"

    private val client = OkHttpClient()

    suspend fun lookup(query: String): String? = withContext(Dispatchers.IO) {
        try {
            // exintro keeps only the text before the first section heading, and explaintext
            // returns it without markup.
            val url = baseUrl.toHttpUrl().resolve("w/api.php")!!.newBuilder()
                .addQueryParameter("action", "query")
                .addQueryParameter("format", "json")
                .addQueryParameter("generator", "search")
                .addQueryParameter("gsrsearch", query)
                .addQueryParameter("gsrlimit", "1")
                .addQueryParameter("prop", "extracts")
                .addQueryParameter("exintro", "1")
                .addQueryParameter("explaintext", "1")
                .build()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val pages = JsonParser.parseString(response.body!!.string()).asJsonObject
                    .getAsJsonObject("query")?.getAsJsonObject("pages") ?: return@withContext null
                // pages is an object keyed by page id, not an array, so the first entry is taken;
                // with gsrlimit=1 it holds at most one page.
                pages.entrySet().firstOrNull()?.value?.asJsonObject?.get("extract")?.asString?.takeIf { it.isNotBlank() }
            }
        } catch (_: Exception) {
            null
        }
    }
}
