/*
 * Loads a server's track library and keeps one cached copy of it in shared preferences. fetch runs
 * the playlist request on the IO dispatcher, drops tracks with blank ids and removes duplicates.
 * It stamps the result with the server and the current time. save stores a library as JSON under a
 * single key, replacing any earlier one. cached reads it back only when it was saved for the same
 * server.
 */
package com.belletia.sonora.data

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WorkstationRepository(context: Context) {
    private val cache = context.getSharedPreferences("workstation_library", Context.MODE_PRIVATE)
    private val gson = Gson()

    suspend fun fetch(connection: ServerConnection): WorkstationLibrary = withContext(Dispatchers.IO) {
        val api = WorkstationHttp.api(connection)
        val tracks = api.playlist()
            .filter { track -> track.id.isNotBlank() }
            .distinctBy { track -> track.id }
        WorkstationLibrary(
            server = connection.baseUrl.toString(),
            refreshedAt = System.currentTimeMillis(),
            tracks = tracks
        )
    }

    fun cached(connection: ServerConnection): WorkstationLibrary? {
        return try {
            val raw = cache.getString("snapshot", null) ?: return null
            // Parsing goes through CachedLibrary, whose nullable fields let missing JSON values be
            // detected instead of trusted.
            val parsed = gson.fromJson(raw, CachedLibrary::class.java) ?: return null
            val tracks = parsed.tracks ?: return null
            // A cache written for another server is ignored rather than shown.
            if (parsed.server == connection.baseUrl.toString()) {
                WorkstationLibrary(
                    server = connection.baseUrl.toString(),
                    refreshedAt = parsed.refreshedAt,
                    tracks = tracks
                )
            } else {
                null
            }
        } catch (_: RuntimeException) {
            null
        }
    }

    fun save(library: WorkstationLibrary) {
        cache.edit().putString("snapshot", gson.toJson(library)).apply()
    }

    fun clear() {
        cache.edit().clear().apply()
    }

    /**
     * Field names match WorkstationLibrary, so JSON written by save maps onto this class.
     */
    private data class CachedLibrary(
        val server: String?,
        val refreshedAt: Long,
        val tracks: List<WorkstationTrack>?
    )
}
