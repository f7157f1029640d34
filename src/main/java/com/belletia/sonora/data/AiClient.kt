/*
 * Sends one chat request with streaming turned on, then reads the reply line by line as
 * server-sent events and hands each non-empty piece of text to the caller's callback as soon as it
 * arrives. The whole exchange runs on the IO dispatcher. Cancellation is checked before each line
 * and passed on. Any other failure simply ends the read, and whatever text has already arrived
 * stays delivered. The Boolean result tells a caller whether a partial answer or no answer at all
 * reached the callback.
 */
package com.belletia.sonora.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** An OpenAI-compatible chat endpoint, read as a stream of server-sent events. */
object AiClient {
    data class Msg(val role: String, val content: String)

    /**
     * A reply may pause between pieces while the model works, so reads may wait up to 90 s; a
     * longer silence throws, and the catch below turns that into an early end.
     */
    private val client = OkHttpClient.Builder().readTimeout(90, TimeUnit.SECONDS).build()

    /** Hands each piece of the answer to [onChunk]; true when any text arrived. */
    suspend fun chatStream(baseUrl: String, model: String, messages: List<Msg>, onChunk: (String) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            var got = false
            try {
                // Gson writes each Msg by its field names, so the body looks like
                // {"model":…,"messages":[{"role":…,"content":…}],"stream":true}.
                val body = Gson().toJson(mapOf("model" to model, "messages" to messages, "stream" to true))
                val request = Request.Builder()
                    .url(baseUrl.trim().trimEnd('/') + "/chat/completions")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val source = response.body!!.source()
                    while (true) {
                        ensureActive()
                        // readUtf8Line gives null at the end of the body, so a stream that closes
                        // without a [DONE] marker still ends the loop normally.
                        val line = source.readUtf8Line() ?: break
                        val data = line.removePrefix("data:").trim()
                        // Event names, comment lines, blank separators and "data:" lines with
                        // nothing after them are skipped.
                        if (!line.startsWith("data:") || data.isEmpty()) continue
                        if (data == "[DONE]") break
                        // The text sits at choices[0].delta.content; a missing step or a JSON null
                        // gives null, and such a chunk is skipped.
                        val text = JsonParser.parseString(data).asJsonObject.getAsJsonArray("choices")
                            ?.firstOrNull()?.asJsonObject?.getAsJsonObject("delta")?.get("content")
                            ?.takeUnless { it.isJsonNull }?.asString
                        if (!text.isNullOrEmpty()) {
                            got = true
                            onChunk(text)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the caller really stops the coroutine, instead of
                // looking like a broken stream.
                throw e
            } catch (_: Exception) {
                // A broken stream keeps what arrived; the caller tells "nothing" apart by the result.
            }
            got
        }
}
