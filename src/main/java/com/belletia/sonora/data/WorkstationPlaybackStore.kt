/*
 * Persists a playback queue and its position in private shared preferences and rebuilds a playable
 * snapshot from them. The queue and its server are written by saveQueue, while index, offset,
 * repeat and shuffle are written separately by savePosition. load returns null until saveQueue has
 * run for the same server. It then combines the two parts and passes them through playable so that
 * unstreamable tracks and stale indexes are adjusted.
 */
package com.belletia.sonora.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WorkstationPlaybackStore(
    context: Context,
) {
    private val prefs = context.getSharedPreferences("workstation_playback", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveQueue(
        connection: ServerConnection,
        tracks: List<WorkstationTrack>,
    ) {
        prefs.edit()
            .putString("server", connection.baseUrl.toString())
            .putString("queue", gson.toJson(tracks))
            .apply()
    }

    fun savePosition(
        index: Int,
        position: Long,
        repeat: Int,
        shuffle: Boolean,
    ) {
        prefs.edit()
            .putInt("index", index)
            .putLong("position", position.coerceAtLeast(0L))
            .putInt("repeat", repeat)
            .putBoolean("shuffle", shuffle)
            .apply()
    }

    fun load(connection: ServerConnection): WorkstationPlaybackSnapshot? {
        return try {
            // A queue saved for a different server is never restored.
            if (prefs.getString("server", null) != connection.baseUrl.toString()) return null
            val json = prefs.getString("queue", null) ?: return null
            // The TypeToken keeps the List element type, which a plain class literal would lose.
            val type = object : TypeToken<List<WorkstationTrack>>() {}.type
            val tracks = gson.fromJson<List<WorkstationTrack>>(json, type) ?: return null
            WorkstationPlaybackSnapshot(
                tracks = tracks,
                index = prefs.getInt("index", 0),
                positionMs = prefs.getLong("position", 0L),
                repeatMode = prefs.getInt("repeat", 0),
                shuffle = prefs.getBoolean("shuffle", false)
            ).playable(connection)
        } catch (_: RuntimeException) {
            null
        }
    }

    fun clear() {
        // This also removes the stored server, so load returns null until the next saveQueue.
        prefs.edit().clear().apply()
    }
}
