/*
 * Backs a workstation screen with two StateFlows: one for the server library (address, tracks,
 * busy, error) and one mirroring a Media3 MediaController bound to PlaybackService. Library
 * requests run in viewModelScope through the repository, and connect() persists credentials and
 * the fetched library before attaching the controller. Player commands go through withController,
 * which either runs them on a connected controller or parks one in pendingAction until
 * connectController's future resolves on the main executor. releaseController, the closed flag and
 * identity checks on the future stop late callbacks from reinstating a controller.
 */
package com.belletia.sonora.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.belletia.sonora.SonoraApp
import com.belletia.sonora.data.CredentialStore
import com.belletia.sonora.data.ServerConnection
import com.belletia.sonora.data.WorkstationErrors
import com.belletia.sonora.data.WorkstationPlaybackStore
import com.belletia.sonora.data.WorkstationRepository
import com.belletia.sonora.data.WorkstationTrack
import com.belletia.sonora.playback.PlaybackService
import com.belletia.sonora.playback.WorkstationMedia
import com.belletia.sonora.playback.WorkstationStreaming
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WorkstationViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as SonoraApp
    private val credentials = CredentialStore(application)
    private val repository = WorkstationRepository(application)
    private val mutableState = MutableStateFlow(WorkstationState())
    val state: StateFlow<WorkstationState> = mutableState.asStateFlow()
    private val mutablePlayer = MutableStateFlow(WorkstationPlayerState())
    val playback: StateFlow<WorkstationPlayerState> = mutablePlayer.asStateFlow()

    /**
     * Set only after a build future yields a connected controller; nulled by its own
     * onDisconnected callback or by releaseController.
     */
    private var controller: MediaController? = null
    /**
     * Non-null only while a build is in flight; its identity is what lets an outdated callback
     * recognise itself and do nothing.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Only the latest connect or refresh job is kept, so disconnect() can cancel it.
     */
    private var requestJob: Job? = null
    /**
     * A single slot: a second command issued while connecting replaces the first.
     */
    private var pendingAction: ((MediaController) -> Unit)? = null
    /**
     * Set in onCleared and never reset, so connectController and withController start nothing
     * afterwards.
     */
    private var closed = false

    /**
     * With a saved connection the screen first shows the cached library (cached = true) and then
     * refreshes it from the server; without one, the state keeps its defaults.
     */
    init {
        val current = app.connection
        if (current != null) {
            val cached = repository.cached(current)
            mutableState.value = WorkstationState(
                server = current.baseUrl.toString(),
                connected = true,
                tracks = cached?.tracks.orEmpty(),
                refreshedAt = cached?.refreshedAt ?: 0L,
                cached = cached != null,
            )
            refresh()
            connectController()
        }
        // Controller position is not an observable Flow. This coarse ticker
        // supplies smooth UI progress.
        viewModelScope.launch {
            while (isActive) {
                // When there is no connected controller, a tick leaves the last published position
                // and duration untouched.
                controller?.takeIf { it.isConnected }?.let { player ->
                    mutablePlayer.value = mutablePlayer.value.copy(
                        positionMs = player.currentPosition.coerceAtLeast(0L),
                        durationMs = player.duration.coerceAtLeast(0L),
                    )
                }
                // Media3 reports an unknown duration as a negative constant, which coerceAtLeast
                // turns into 0.
                delay(500L)
            }
        }
    }

    fun connect(address: String, password: String) {
        // Input errors from ServerConnection.create are reported at once, without setting busy.
        if (mutableState.value.busy) return
        val connection = try {
            ServerConnection.create(address, password)
        } catch (error: IllegalArgumentException) {
            mutableState.value = mutableState.value.copy(error = WorkstationErrors.message(error))
            return
        }

        requestJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            try {
                val library = repository.fetch(connection)
                // Credentials are stored only after the fetch succeeds, so a wrong address or
                // password is never persisted. They are written on the main thread, where
                // disconnect() clears them, so a cancelled connect can't save them after a clear.
                credentials.save(connection)
                repository.save(library)
                app.connection = connection
                // The state is rebuilt rather than copied, so any field not named here falls back
                // to the WorkstationState default.
                mutableState.value = WorkstationState(
                    server = library.server,
                    connected = true,
                    tracks = library.tracks,
                    refreshedAt = library.refreshedAt,
                )
                connectController()
            } catch (error: CancellationException) {
                // Rethrowing keeps a cancel from disconnect() from being shown as an error.
                throw error
            } catch (error: Exception) {
                // On failure the previous server and tracks stay, and only busy and error change.
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    error = WorkstationErrors.message(error),
                )
            }
        }
    }

    /**
     * Does nothing without a stored connection or while another request is running.
     */
    fun refresh() {
        val connection = app.connection ?: return
        if (mutableState.value.busy) return
        requestJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            try {
                val library = repository.fetch(connection)
                repository.save(library)
                // The copy keeps server and connected, and cached = false marks the list as fresh
                // from the server.
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    tracks = library.tracks,
                    refreshedAt = library.refreshedAt,
                    cached = false,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A library loaded earlier (refreshedAt > 0) stays marked as cached after a failed
                // refresh; on a first run with no cache refreshedAt is 0, so cached becomes false.
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    cached = mutableState.value.refreshedAt > 0L,
                    error = WorkstationErrors.message(error),
                )
            }
        }
    }

    fun disconnect() {
        // Cancelling first stops a running connect before it reaches credentials.save, since
        // clear() comes later in this method.
        requestJob?.cancel()
        pendingAction = null
        // Stop and empty the queue before releasing the controller.
        controller?.run {
            stop()
            clearMediaItems()
        }
        releaseController()
        // The service is stopped only after the controller has been released.
        app.stopService(Intent(app, PlaybackService::class.java))
        app.connection = null
        credentials.clear()
        repository.clear()
        // Saved playback state and both image caches are wiped as well, so nothing loaded from
        // this server remains.
        WorkstationPlaybackStore(app).clear()
        app.imageLoader.memoryCache?.clear()
        app.imageLoader.diskCache?.clear()
        // Only the server string survives, and every other field returns to its default.
        mutableState.value = WorkstationState(server = mutableState.value.server)
        mutablePlayer.value = WorkstationPlayerState()
    }

    private fun connectController() {
        if (closed) return
        // Skips when a live controller exists, an attempt is pending or there is no connection. A
        // controller that exists but is no longer connected is released below, and then a new one
        // is built.
        if (controller?.isConnected == true || controllerFuture != null || app.connection == null) return
        if (controller != null) releaseController()

        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token)
            .setListener(object : MediaController.Listener {
                // Clear the stale owner immediately so the next explicit
                // user action creates a fresh, valid controller.
                override fun onDisconnected(disconnected: MediaController) {
                    // Ignores the callback from a controller that has already been replaced or
                    // released.
                    if (controller !== disconnected) return
                    disconnected.removeListener(playerListener)
                    controller = null
                    mutablePlayer.value = mutablePlayer.value.copy(
                        active = false,
                        playing = false,
                        buffering = false,
                        error = "后台播放器已断开，点击播放或切歌重新连接",
                    )
                }
            })
            .buildAsync()
        // Stored before the listener is added, so the identity check in the callback compares
        // against this future.
        controllerFuture = future
        future.addListener({
            // A stale callback must not resurrect the controller after logout,
            // activity/viewModel destruction, or a newer connection attempt.
            if (controllerFuture !== future || app.connection == null) return@addListener
            try {
                // get() does not block here because the listener runs only after completion. A
                // failed build throws and lands in the catch.
                val connected = future.get()
                if (!connected.isConnected) {
                    throw IllegalStateException("Player disconnected during connection")
                }
                // Cleared before the controller is published, so a later connectController call
                // sees no attempt in flight.
                controllerFuture = null
                connected.addListener(playerListener)
                controller = connected
                // Publishes the player state first, then replays the queued action exactly once.
                updatePlayer()
                val action = pendingAction
                pendingAction = null
                action?.invoke(connected)
            } catch (_: Exception) {
                // The queued action is dropped too, and controller stays null, so the next user
                // command starts a new attempt.
                controllerFuture = null
                pendingAction = null
                mutablePlayer.value = mutablePlayer.value.copy(
                    active = false,
                    playing = false,
                    buffering = false,
                    error = "播放器连接失败，请点击播放或切歌重试",
                )
            }
        }, ContextCompat.getMainExecutor(app))
    }

    private val playerListener = object : Player.Listener {
        // onEvents groups several changes into one call, so each group rebuilds the whole player
        // state once.
        override fun onEvents(player: Player, events: Player.Events) = updatePlayer()
    }

    private fun updatePlayer() {
        val player = controller ?: return
        if (!player.isConnected) return
        // The queue holds only the items WorkstationMedia.track maps to a track.
        val items = (0 until player.mediaItemCount).mapNotNull { WorkstationMedia.track(player.getMediaItemAt(it)) }
        // The state is rebuilt in full from the controller, not copied. playing is true only while
        // playWhenReady holds and there is no error, so a failed stream shows as paused.
        mutablePlayer.value = WorkstationPlayerState(
            active = true,
            currentTrack = WorkstationMedia.track(player.currentMediaItem),
            queue = items,
            currentIndex = player.currentMediaItemIndex.coerceAtLeast(0),
            playing = player.playWhenReady && player.playerError == null,
            buffering = player.playbackState == Player.STATE_BUFFERING,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = player.duration.coerceAtLeast(0L),
            seekable = player.isCurrentMediaItemSeekable,
            hasNext = player.hasNextMediaItem(),
            repeatMode = player.repeatMode,
            shuffle = player.shuffleModeEnabled,
            error = player.playerError?.let { WorkstationStreaming.errorMessage(it) },
        )
    }

    fun play(tracks: List<WorkstationTrack>, startId: String) {
        val connection = app.connection ?: return
        // Example: tracks [A without a stream URL, B, C] with startId C give playable [B, C] and
        // index 1.
        val playable = tracks.filter { it.streamUrl(connection.baseUrl) != null }
        val index = playable.indexOfFirst { it.id == startId }
        if (index < 0) {
            mutablePlayer.value = mutablePlayer.value.copy(error = "这首歌曲没有可播放的服务器音源")
            return
        }
        withController {
            // Replaces the whole queue and starts the chosen item at position 0.
            setMediaItems(playable.map { WorkstationMedia.item(it, connection) }, index, 0L)
            prepare()
            play()
        }
    }

    /**
     * A no-op if a controller is already connected or a build is pending.
     */
    fun onForeground() = connectController()

    private fun withController(action: MediaController.() -> Unit) {
        // After onCleared or logout the action is dropped rather than queued.
        if (closed || app.connection == null) return
        val connected = controller
        if (connected?.isConnected == true) action(connected) else {
            // A user action has explicit intent, so it is allowed to reconnect
            // from a broken cached controller instead of silently doing nothing.
            pendingAction = action
            connectController()
        }
    }

    fun togglePlay() = withController {
        if (playWhenReady && playerError == null) pause() else {
            // After the end of the queue, rewinding lets play() restart the current item.
            if (playbackState == Player.STATE_ENDED) seekTo(0L)
            // After an error the player remains idle until prepare() is called
            // again. Repeat it on explicit retry/resume, then request playback;
            // play() alone cannot recover that state.
            if (playbackState == Player.STATE_IDLE || playerError != null) prepare()
            play()
        }
    }
    fun retryPlayback() = withController {
        // prepare() runs unconditionally here, unlike togglePlay, which calls it only when idle or
        // after an error.
        prepare()
        play()
    }
    fun next() = withController { if (hasNextMediaItem()) {
        // Does nothing when hasNextMediaItem() is false.
        seekToNextMediaItem()
        prepare()
        play()
    } }
    fun previous() = withController {
        // Example: at 2.5 s with an earlier item it goes back one item. At 10 s, or on the first
        // item, it rewinds the current item to 0.
        if (currentPosition <= 3_000L && hasPreviousMediaItem()) seekToPreviousMediaItem() else seekTo(0L)
        prepare()
        play()
    }
    /**
     * Example: with a duration of 180000, seek(200000) lands at 180000 and a negative value lands
     * at 0. With an unknown duration the upper bound becomes 0.
     */
    fun seek(positionMs: Long) = withController { if (isCurrentMediaItemSeekable) seekTo(positionMs.coerceIn(0L, duration.coerceAtLeast(0L))) }
    fun selectQueued(index: Int) = withController {
        // An index outside the current queue is ignored.
        if (index in 0 until mediaItemCount) {
            seekTo(index, 0L)
            prepare()
            play()
        }
    }
    fun removeQueued(index: Int) = withController { if (index in 0 until mediaItemCount) removeMediaItem(index) }
    fun toggleShuffle() = withController { shuffleModeEnabled = !shuffleModeEnabled }
    fun cycleRepeat() = withController {
        // The cycle is OFF, then ALL, then ONE, then OFF again; any other value goes to OFF.
        repeatMode = when (repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    private fun releaseController() {
        val finishedController = controller
        val finishedFuture = controllerFuture
        // Fields are nulled before release, so any onDisconnected callback from this controller
        // finds it is no longer current and skips the error state.
        controllerFuture = null
        controller = null
        finishedController?.removeListener(playerListener)
        finishedController?.release()
        // releaseFuture covers an attempt still in flight: it releases the controller once built,
        // or cancels the future.
        if (finishedFuture != null) MediaController.releaseFuture(finishedFuture)
    }

    override fun onCleared() {
        // closed is set before releasing, so no later onForeground or command can start a new
        // controller.
        closed = true
        pendingAction = null
        releaseController()
        super.onCleared()
    }
}
