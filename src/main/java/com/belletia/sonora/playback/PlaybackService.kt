/*
 * Runs a media session service that owns one ExoPlayer, which streams through a cache-backed
 * source factory and loads artwork over an HTTP client tied to the app's current connection.
 * Requests from controllers are resolved against the track carried by each item or against the
 * cached library, and playback resumption rebuilds the queue from WorkstationPlaybackStore. A
 * player listener and a five-second main-thread loop both write the queue and position back to
 * that store, so a queue saved earlier is restored when the service is created. onDestroy stops
 * the loop, saves once more, then releases the player and the session.
 */
package com.belletia.sonora.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.belletia.sonora.MainActivity
import com.belletia.sonora.SonoraApp
import com.belletia.sonora.data.WorkstationHttp
import com.belletia.sonora.data.WorkstationPlaybackStore
import com.belletia.sonora.data.WorkstationRepository

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    private lateinit var store: WorkstationPlaybackStore
    /**
     * Bound to the main looper, the thread onCreate builds the player on, so the periodic save
     * reads the player from that same thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Saves the playback position every five seconds.
    private val saveProgress = object : Runnable {
        override fun run() {
            persistPosition()
            // Reposts itself after each run, so the loop continues until onDestroy removes it.
            handler.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val app = application as SonoraApp
        store = WorkstationPlaybackStore(this)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // Keeps 60 to 300 seconds of audio buffered, starts after 2 seconds (4 after a rebuffer),
        // lets the time thresholds override the 32 MiB byte target, and keeps 60 seconds behind
        // the playhead for quick backward seeks.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(60_000, 300_000, 2_000, 4_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setTargetBufferBytes(32 * 1024 * 1024)
            .setBackBuffer(60_000, true)
            .build()
        // Passing true with the audio attributes makes the player handle audio focus, and the
        // network wake mode keeps wake and Wi-Fi locks while playing so streaming continues with
        // the screen off.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(WorkstationStreaming.cacheFactory(this)).setLoadErrorHandlingPolicy(WorkstationStreaming.loadErrorPolicy()))
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one when the session activity is opened.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // Artwork fetches go through the OkHttp client, whose lambda reads app.connection at
        // request time, and a repeated request for the same artwork reuses the last loaded bitmap.
        val artworkLoader = CacheBitmapLoader(
            DataSourceBitmapLoader(
                DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE.get(),
                DefaultDataSource.Factory(
                    this,
                    OkHttpDataSource.Factory(WorkstationHttp.client { app.connection }),
                ),
            ),
        )
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(pendingIntent)
            .setBitmapLoader(artworkLoader)
            .setCallback(object : MediaSession.Callback {
                // For each item, a track attached to the item is used if its id equals the
                // mediaId, otherwise the cached library is searched by id; one unknown id fails
                // the whole request, so items [a, b] with only a known add nothing.
                override fun onAddMediaItems(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>,
                ): ListenableFuture<MutableList<MediaItem>> {
                    val connection = app.connection
                        ?: return Futures.immediateFailedFuture(IllegalStateException("请先连接服务器"))
                    return try {
                        val library = WorkstationRepository(this@PlaybackService).cached(connection)
                        // With no cached library the map is empty, and only items carrying their
                        // own matching track resolve.
                        val tracksById = (library?.tracks ?: emptyList()).associateBy { it.id }
                        Futures.immediateFuture(
                            mediaItems.map { item ->
                                val track = WorkstationMedia.track(item)?.takeIf { it.id == item.mediaId } ?: tracksById[item.mediaId]
                                    ?: throw IllegalArgumentException("未找到这首歌曲")
                                WorkstationMedia.item(track, connection)
                            }.toMutableList(),
                        )
                    } catch (error: Exception) {
                        Futures.immediateFailedFuture(error)
                    }
                }

                // Rebuilds the stored snapshot for the current connection and hands back its saved
                // index and position, so a controller can resume a queue from an earlier run.
                override fun onPlaybackResumption(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
                    val connection = app.connection
                        ?: return Futures.immediateFailedFuture(IllegalStateException("请先连接服务器"))
                    val snapshot = store.load(connection)
                        ?: return Futures.immediateFailedFuture(IllegalStateException("没有可恢复的播放队列"))
                    return Futures.immediateFuture(
                        MediaSession.MediaItemsWithStartPosition(
                            snapshot.tracks.map { WorkstationMedia.item(it, connection) },
                            snapshot.index,
                            snapshot.positionMs,
                        ),
                    )
                }
            })
            .build()

        // Read before any item is set, so it holds the queue saved by an earlier run rather than
        // one written during this setup.
        val restored = app.connection?.let { store.load(it) }
        player.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                val connection = app.connection ?: return
                // Items without track data are left out of the saved queue.
                val tracks = (0 until player.mediaItemCount).mapNotNull { index ->
                    WorkstationMedia.track(player.getMediaItemAt(index))
                }
                // Clearing on an empty queue leaves onPlaybackResumption nothing to restore.
                if (tracks.isEmpty()) store.clear() else store.saveQueue(connection, tracks)
                persistPosition()
            }

            // Saves after every batch of player events, so seeks, item changes and mode toggles
            // are stored at once instead of waiting for the five-second loop.
            override fun onEvents(player: Player, events: Player.Events) {
                persistPosition()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Prepare again when playback is requested while the player is idle
                // without an error and still has items queued.
                if (
                    playWhenReady &&
                    player.playbackState == Player.STATE_IDLE &&
                    player.playerError == null &&
                    player.mediaItemCount > 0
                ) {
                    player.prepare()
                }
            }
        })

        // restored is null whenever there was no connection, and this check guards the !! below;
        // setMediaItems seeks to the saved index and position without preparing, so playback waits
        // until a play request reaches onPlayWhenReadyChanged.
        if (restored != null && app.connection != null) {
            player.repeatMode = restored.repeatMode
            player.shuffleModeEnabled = restored.shuffle
            player.setMediaItems(
                restored.tracks.map { WorkstationMedia.item(it, app.connection!!) },
                restored.index,
                restored.positionMs,
            )
        }
        handler.postDelayed(saveProgress, 5_000L)
    }

    /**
     * Every controller gets the same session, and null after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /**
     * The service stays after the task is swiped away only while a non-empty queue is set to play
     * without an error; in every other case it stops itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0 || player.playerError != null) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The loop is removed first so no save runs after release, and the final save still reads
        // the live player.
        handler.removeCallbacks(saveProgress)
        persistPosition()
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    /**
     * Stores the item index, position in milliseconds, repeat mode and shuffle flag; nothing is
     * written before the session exists, after it is cleared, or while the queue is empty.
     */
    private fun persistPosition() {
        val player = mediaSession?.player ?: return
        if (player.mediaItemCount == 0) return
        store.savePosition(player.currentMediaItemIndex, player.currentPosition, player.repeatMode, player.shuffleModeEnabled)
    }
}
