package com.belletia.sonora.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.belletia.sonora.data.ServerConnection
import com.belletia.sonora.data.WorkstationTrack
import com.google.gson.Gson

/** Turns workstation tracks into media items and back. */
object WorkstationMedia {
    private const val TRACK = "workstation_track"
    private val gson = Gson()

    fun item(track: WorkstationTrack, connection: ServerConnection): MediaItem {
        val base = connection.baseUrl
        // A MediaController drops the uri when it hands an item to the session, so the track itself
        // travels in the metadata extras and the session rebuilds the item from it.
        val extras = Bundle().apply { putString(TRACK, gson.toJson(track)) }
        // With a custom cache key, the player cache finds the audio by that key rather than by the
        // uri. The uri is null when streamUrl gives none.
        return MediaItem.Builder()
            .setMediaId(track.id)
            .setUri(track.streamUrl(base)?.toString())
            .setCustomCacheKey(track.cacheKey(base))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(track.displayTitle)
                    .setArtist(track.artist ?: track.groupName)
                    .setArtworkUri(track.coverUrl(base)?.let(Uri::parse))
                    .setExtras(extras)
                    .build(),
            )
            .build()
    }

    fun track(item: MediaItem?): WorkstationTrack? {
        // An item without this extra, such as one not built by item, gives null.
        val json = item?.mediaMetadata?.extras?.getString(TRACK) ?: return null
        return try {
            // Malformed or mismatched JSON is caught and reads as no track.
            gson.fromJson(json, WorkstationTrack::class.java)
        } catch (_: RuntimeException) {
            null
        }
    }
}
