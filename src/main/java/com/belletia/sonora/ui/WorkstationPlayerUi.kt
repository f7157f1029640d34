/*
 * Renders the playback interface from a WorkstationPlayerState snapshot in three places: a compact
 * bar, a full-screen dialog and a bottom-sheet queue. The compact bar sends actions back through
 * plain callbacks. The dialog and the queue call WorkstationViewModel methods directly. The state
 * is only read here, and every change goes through those callbacks or the view model and comes
 * back as a new state. PlayerArtwork, canNext and playbackTime are shared by the bar and the
 * dialog. Cover URLs are built from the server string with toHttpUrl, which throws on a string
 * OkHttp cannot parse, so callers must pass a valid base URL.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import coil.compose.AsyncImage
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Compact now-playing bar. Tapping anywhere on the row calls open, while the play/pause and next
 * buttons take their own taps. It composes nothing at all while no track is current.
 */
@Composable
fun MiniWorkstationPlayer(
    state: WorkstationPlayerState,
    server: String,
    toggle: () -> Unit,
    next: () -> Unit,
    open: () -> Unit
) {
    // Returning here leaves an empty slot in the caller's layout, so the bar disappears when the
    // queue has no current track.
    val track = state.currentTrack ?: return
    Surface(tonalElevation = 3.dp) {
        Column {
            // The bar is skipped until the duration is known, which also keeps the division below
            // from using zero. For example, position 30000 ms over duration 120000 ms gives 0.25.
            // The clamp keeps a position reported past the end from overfilling the bar.
            if (state.durationMs > 0) {
                LinearProgressIndicator(
                    progress = { (state.positionMs / state.durationMs.toFloat()).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(2.dp)
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = open)
                    .semantics { contentDescription = "打开播放器" }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PlayerArtwork(state, server, Modifier.size(48.dp))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        track.displayTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Buffering text replaces the subtitle while loading. Otherwise the artist is
                    // shown, falling back to groupName when the artist is null.
                    Text(
                        if (state.buffering) "正在缓冲…" else track.artist ?: track.groupName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                IconButton(toggle) {
                    Icon(
                        if (state.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        if (state.playing) "暂停" else "播放"
                    )
                }
                // Shares canNext with the full controls, so both next buttons are enabled under
                // the same rule.
                IconButton(
                    next,
                    enabled = canNext(state)
                ) { Icon(Icons.Rounded.SkipNext, "下一首") }
            }
        }
    }
}

/**
 * Full-screen player. Turning off the platform default width and filling the Surface makes the
 * Dialog cover the whole window instead of a centred card. The queue is reachable both from the
 * top-right button and from the controls, and both call the same onQueue.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkstationPlayerDialog(
    state: WorkstationPlayerState,
    server: String,
    vm: WorkstationViewModel,
    onDismiss: () -> Unit,
    onQueue: () -> Unit
) = Dialog(
    onDismissRequest = onDismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false)
) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                IconButton(onDismiss) { Icon(Icons.Rounded.Close, "关闭播放器") }
                IconButton(onQueue) { Icon(Icons.AutoMirrored.Rounded.QueueMusic, "播放队列") }
            }
            Spacer(Modifier.height(24.dp))
            // aspectRatio(1f) after fillMaxWidth makes the artwork a square as wide as the padded
            // column.
            PlayerArtwork(state, server, Modifier.fillMaxWidth().aspectRatio(1f))
            Spacer(Modifier.height(24.dp))
            PlayerControls(state, vm, onQueue)
        }
    }
}

/**
 * The note icon is drawn first as a backdrop, and AsyncImage is stacked on top in the same Box. A
 * loaded cover hides the icon, and the icon stays visible until an image is painted.
 */
@Composable
private fun PlayerArtwork(state: WorkstationPlayerState, server: String, modifier: Modifier) =
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Rounded.MusicNote,
            null,
            Modifier.fillMaxSize(0.45f),
            tint = MaterialTheme.colorScheme.primary
        )
        AsyncImage(
            state.currentTrack?.coverUrl(server.toHttpUrl()),
            "歌曲封面",
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }

/**
 * Holds the only local state of the player. The drag value is keyed on the current track id, so a
 * pending drag is dropped whenever the track changes rather than being applied to the next track.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerControls(state: WorkstationPlayerState, vm: WorkstationViewModel, onQueue: () -> Unit) {
    // Slider position while the user is dragging; null otherwise
    var drag by remember(state.currentTrack?.id) { mutableStateOf<Float?>(null) }
    // Keeps the slider range non-empty while the duration is still 0 or negative. With a duration
    // of 0, the range becomes 0..1 and the slider is also disabled below.
    val dur = state.durationMs.coerceAtLeast(1)
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            state.currentTrack?.displayTitle.orEmpty(),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(6.dp))
        // Precedence makes this artist ?: (groupName or ""), so a missing artist falls back to the
        // group name, and to an empty string when there is no track.
        Text(
            state.currentTrack?.artist ?: state.currentTrack?.groupName.orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        state.error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Seeking needs both the player's seekable flag and a known duration. Otherwise the slider
        // is shown greyed out at the clamped position.
        val seekEnabled = state.seekable && state.durationMs > 0
        // While dragging, the thumb follows the drag value instead of the playback position, so
        // progress updates do not pull it back. The view model is told only once, on release, with
        // the final value, and clearing drag afterwards hands the thumb back to the live position.
        Slider(
            (drag ?: state.positionMs.toFloat()).coerceIn(0f, dur.toFloat()),
            { drag = it },
            enabled = seekEnabled,
            valueRange = 0f..dur.toFloat(),
            onValueChangeFinished = {
                drag?.let { vm.seek(it.toLong()) }
                drag = null
            }
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            // The elapsed label reads the drag value too, so the user sees the target time before
            // letting go.
            Text(playbackTime(drag?.toLong() ?: state.positionMs), style = MaterialTheme.typography.labelMedium)
            Text(
                if (state.durationMs > 0) playbackTime(state.durationMs) else "--:--",
                style = MaterialTheme.typography.labelMedium
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            Arrangement.SpaceEvenly,
            Alignment.CenterVertically
        ) {
            IconButton({ vm.previous() }) { Icon(Icons.Rounded.SkipPrevious, "上一首") }
            // While buffering, the spinner is layered behind the play/pause icon in the same Box.
            // The button stays clickable during loading.
            FilledIconButton({ vm.togglePlay() }, Modifier.size(64.dp)) {
                Box(contentAlignment = Alignment.Center) {
                    if (state.buffering) {
                        CircularProgressIndicator(
                            Modifier.size(48.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp
                        )
                    }
                    Icon(
                        if (state.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        if (state.playing) "暂停" else "播放",
                        Modifier.size(36.dp)
                    )
                }
            }
            IconButton(
                { vm.next() },
                enabled = canNext(state)
            ) { Icon(Icons.Rounded.SkipNext, "下一首") }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            IconButton({ vm.toggleShuffle() }) {
                Icon(
                    Icons.Rounded.Shuffle,
                    if (state.shuffle) "关闭随机播放" else "随机播放",
                    tint = if (state.shuffle) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Each tap asks the view model for the next mode. The label maps REPEAT_MODE_ONE and
            // REPEAT_MODE_ALL to their own texts, and any other value shows the sequential-play
            // text.
            TextButton({ vm.cycleRepeat() }) {
                Icon(
                    if (state.repeatMode == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                    null
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    if (state.repeatMode == Player.REPEAT_MODE_ONE) "单曲循环" else if (state.repeatMode == Player.REPEAT_MODE_ALL) "列表循环" else "顺序播放"
                )
            }
            IconButton(onQueue) {
                Icon(
                    Icons.AutoMirrored.Rounded.QueueMusic,
                    "播放队列（${state.queue.size} 首）"
                )
            }
        }
        // The retry button appears only alongside an error message, so it shows and hides together
        // with the red error text above.
        if (state.error != null) TextButton({ vm.retryPlayback() }) { Text("重试") }
    }
}

/**
 * Bottom sheet listing the queue in order, with one-based numbers. Tapping a row jumps to it and
 * long-pressing removes it, both addressed by list index. The list is capped at 480 dp high and
 * scrolls beyond that.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun WorkstationQueueSheet(
    state: WorkstationPlayerState,
    vm: WorkstationViewModel,
    onDismiss: () -> Unit
) = ModalBottomSheet(onDismissRequest = onDismiss) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        Text(
            "播放队列 · ${state.queue.size} 首",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge
        )
        IconButton(onDismiss) { Icon(Icons.Rounded.Close, "关闭队列") }
    }
    LazyColumn(
        Modifier.fillMaxWidth().heightIn(max = 480.dp),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        // The key joins index and id, so the same track queued twice still gets distinct keys.
        itemsIndexed(state.queue, key = { i, t -> "$i:${t.id}" }) { index, track ->
            val current = state.currentTrack?.id == track.id &&
                    state.currentTrack?.cueStartMs == track.cueStartMs
            // Both gestures pass the row's position in the current queue list, not the track, so
            // the view model must read that index against this same list.
            ListItem(
                headlineContent = {
                    Text(
                        track.displayTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                supportingContent = {
                    Text(
                        track.artist ?: track.groupName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                leadingContent = {
                    Text(
                        (index + 1).toString(),
                        Modifier.width(32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                },
                trailingContent = {
                    if (current) Icon(
                        Icons.AutoMirrored.Rounded.VolumeUp,
                        "正在播放",
                        tint = MaterialTheme.colorScheme.primary
                    )
                },
                modifier = Modifier
                    .animateItemPlacement()
                    .combinedClickable(onClick = { vm.selectQueued(index) }, onLongClick = { vm.removeQueued(index) })
            )
        }
    }
}

/**
 * Single rule for enabling next, shared by the mini bar and the full controls, so both always
 * agree.
 */
private fun canNext(state: WorkstationPlayerState): Boolean = state.hasNext
/**
 * Negative input is clamped to 0 and cut down to whole seconds. Minutes are not folded into hours,
 * so 3723500 ms gives 3723 s and prints "62:03", while 59999 ms prints "0:59".
 */
private fun playbackTime(ms: Long) = ms.coerceAtLeast(0).div(1_000).let { "%d:%02d".format(it / 60, it % 60) }
