/*
 * Holds one process-wide SimpleCache for streamed media, capped at 1 GiB with least-recently-used
 * eviction, created on the first get and emptied on demand.
 */
package com.belletia.sonora.playback

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object PlayerCache {
    @Volatile private var instance: SimpleCache? = null

    /**
     * Synchronized so two callers cannot build two caches over the same folder.
     */
    @Synchronized
    fun get(context: Context): SimpleCache = instance ?: SimpleCache(
        File(context.applicationContext.cacheDir, "media-cache"),
        LeastRecentlyUsedCacheEvictor(1024L * 1024L * 1024L),
        StandaloneDatabaseProvider(context.applicationContext),
    ).also { instance = it }

    /**
     * Reports 0 until get has created the cache.
     */
    fun sizeBytes(): Long = instance?.cacheSpace ?: 0L

    fun clear() {
        val cache = instance ?: return
        // Best effort: failures while removing cached resources are ignored.
        try {
            cache.keys.toList().forEach { cache.removeResource(it) }
        } catch (_: Exception) {
        }
    }
}
