/*
 * Renders the music workstation screen: a connection form while disconnected, and once connected a
 * searchable, group-filtered track list with a mini player bar, a settings page, and player and
 * queue overlays. WorkstationRoot reads two flows from WorkstationViewModel, one for library and
 * connection state and one for playback. It sends user actions back as view model calls such as
 * connect, play, togglePlay and next. Screen-local choices (search text, chosen group, which
 * overlay is open) live in saveable Compose state and are cleared whenever the connection drops.
 * TrackRow works out, for each track, whether it can play from the server address.
 */
package com.belletia.sonora.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.belletia.sonora.data.WorkstationTrack
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Both flows are collected with lifecycle awareness, so updates pause while the host is below the
 * started state. The five rememberSaveable flags survive configuration changes and process
 * recreation. That is why the effect below must clear them explicitly rather than relying on
 * recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkstationRoot(vm: WorkstationViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    val player by vm.playback.collectAsStateWithLifecycle()
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }
    var group by rememberSaveable { mutableStateOf<String?>(null) }
    var showPlayer by rememberSaveable { mutableStateOf(false) }
    var showQueue by rememberSaveable { mutableStateOf(false) }

    // Keyed on connected, so this runs at first composition and on each change. Whenever the flag
    // is false every overlay and filter is reset, so a later connection starts from an unfiltered
    // list with no dialog open.
    LaunchedEffect(state.connected) {
        if (!state.connected) {
            showSettings = false
            search = ""
            group = null
            showPlayer = false
            showQueue = false
        }
    }
    // Back is intercepted only while connected with settings open. Otherwise the event falls
    // through to the default handler.
    BackHandler(enabled = state.connected && showSettings) { showSettings = false }

    Scaffold(
        topBar = {
            if (state.connected) {
                // The top bar exists only when connected, so the connection form has the whole
                // screen.
                TopAppBar(
                    title = { TopAppBarContent(onSettings = { showSettings = true }) },
                    actions = { TopAppBarActions(state = state, vm = vm) },
                )
            }
        },
        bottomBar = {
            if (state.connected && !showSettings && player.currentTrack != null) {
                // Shown only when connected, not on the settings page, and while playback has a
                // current track. Tapping it opens the full player dialog.
                MiniWorkstationPlayer(
                    state = player,
                    server = state.server,
                    toggle = vm::togglePlay,
                    next = vm::next,
                    open = { showPlayer = true },
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The progress bar sits above both branches, so a busy operation is visible in the
            // form and in the library alike.
            if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (!state.connected) {
                ConnectionForm(state = state, onConnect = vm::connect)
            } else {
                // Playback errors render as a flat full-width strip above the rounded library
                // error card, so both can show at once.
                player.error?.let {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Text(it)
                    }
                }
                state.error?.let {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Text(it)
                    }
                }
                // Settings replace the whole library view, including search and group chips,
                // rather than overlaying it.
                if (showSettings) {
                    ConnectionSettings(state = state, onDisconnect = vm::disconnect)
                } else {
                    // Recomputed only when the track list changes: distinct group names, sorted.
                    // For example, tracks in Rock, Jazz, Rock give the chips Jazz, Rock.
                    val groups = remember(state.tracks) {
                        state.tracks.map { it.groupName }.distinct().sorted()
                    }
                    // Drop a selected group that no longer exists in the library
                    LaunchedEffect(groups) { if (group != null && group !in groups) group = null }
                    // A null group means no group filter. This lambda is rebuilt on each
                    // composition but only read inside the remembered filter below.
                    val sameGroup = { track: WorkstationTrack -> group == null || track.groupName == group }
                    // Keyed on tracks, search and group, so filtering reruns only when one of them
                    // changes. A track must pass both matches and the group check.
                    val visible = remember(state.tracks, search, group) {
                        state.tracks.filter { it.matches(search) && sameGroup(it) }
                    }
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        placeholder = { Text("搜索歌曲") },
                        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                        trailingIcon = {
                            if (search.isNotEmpty()) {
                                IconButton(onClick = { search = "" }) {
                                    Icon(Icons.Rounded.Close, contentDescription = "清除搜索")
                                }
                            }
                        },
                        singleLine = true,
                    )
                    // The first chip clears the group filter. The remaining chips follow groups in
                    // sorted order, and each sets its own name as the filter.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        item {
                            TextButton(onClick = { group = null }) { Text("全部") }
                        }
                        items(groups) {
                            TextButton(onClick = { group = it }) { Text(it) }
                        }
                    }
                    // The count is for the filtered list, not the whole library. The suffix
                    // appears only when the library came from the cache.
                    Text(
                        text = "${visible.size} 首歌曲" + if (state.cached) " · 显示上次同步的音乐库" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                    // A track counts as playable only when streamUrl returns non-null for the
                    // parsed server address. If no visible track qualifies, the button is
                    // disabled.
                    val playable = visible.any { it.streamUrl(state.server.toHttpUrl()) != null }
                    // Passes the whole visible list as the queue but starts at its first playable
                    // track, skipping leading tracks without a stream. The queue keeps the
                    // on-screen order.
                    TextButton(
                        onClick = {
                            visible.firstOrNull { it.streamUrl(state.server.toHttpUrl()) != null }
                                ?.let { vm.play(visible, it.id) }
                        },
                        enabled = playable,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    ) { Text("播放全部") }
                    // The empty-state text tells an empty library apart from a filter with no
                    // matches. It is suppressed while busy, so a library that is still loading is
                    // not shown as empty.
                    if (visible.isEmpty() && !state.busy) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(if (state.tracks.isEmpty()) "音乐库暂无歌曲" else "没有找到匹配的歌曲")
                        }
                    } else {
                        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                            // Rows are keyed by track id, so row state follows the track when the
                            // filter changes. Compose requires these keys to be unique within
                            // visible. A tap passes the full visible list together with the tapped
                            // id.
                            items(visible, key = { it.id }) { track ->
                                TrackRow(
                                    track = track,
                                    server = state.server,
                                    current = player.currentTrack?.id == track.id,
                                    onClick = { vm.play(visible, track.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold. The player is hidden whenever there is no current track, even
    // though showPlayer stays set. Its last callback opens the queue sheet, which can appear on
    // top of it.
    if (showPlayer && state.connected && player.currentTrack != null) {
        WorkstationPlayerDialog(player, state.server, vm, { showPlayer = false }, { showQueue = true })
    }
    if (showQueue && state.connected) {
        WorkstationQueueSheet(player, vm) { showQueue = false }
    }
}

/**
 * Keeps the server address and token locally and hands both to onConnect only when the connect
 * action fires. The server field starts from state.server and is saveable. Token and its
 * visibility flag use plain remember, so the token is not written to saved state and is empty
 * again after recreation. Both fields are disabled while busy.
 */
@Composable
private fun ConnectionForm(state: WorkstationState, onConnect: (String, String) -> Unit) {
    var server by rememberSaveable { mutableStateOf(state.server) }
    var token by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item { ConnectionFormHeader() }
        item { ConnectionFormIntro() }
        item {
            ServerField(
                server = server,
                onServerChange = { server = it },
                enabled = !state.busy,
            )
        }
        item {
            TokenField(
                token = token,
                onTokenChange = { token = it },
                passwordVisible = visible,
                onToggleVisibility = { visible = !visible },
                enabled = !state.busy,
            )
        }
        // The error item is added only when state.error is set, so otherwise the list has one item
        // fewer.
        state.error?.let { error ->
            item { ConnectionFormError(message = error) }
        }
        item { ConnectionFormActions(busy = state.busy, onConnect = { onConnect(server, token) }) }
        item { ConnectionFormFooter() }
    }
}

/**
 * Renders one library row: cover art, title, an artist-and-group line, a source label and a
 * trailing icon. Playability comes from streamUrl against the parsed server address. Unplayable
 * rows ignore taps and show a missing-source label instead of the source name. The parsed base URL
 * is remembered per server string, so it is not reparsed on every recomposition.
 */
@Composable
internal fun TrackRow(track: WorkstationTrack, server: String, current: Boolean, onClick: () -> Unit) {
    val baseUrl = remember(server) { server.toHttpUrl() }
    val playable = track.streamUrl(baseUrl) != null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = playable, onClick = onClick)
            .background(if (current) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f) else MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            contentAlignment = Alignment.Center,
        ) {
            // The note icon is drawn first and the image over it, so the icon shows until a cover
            // loads, or stays if none does.
            Icon(Icons.Rounded.MusicNote, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AsyncImage(
                model = track.coverUrl(baseUrl),
                contentDescription = "${track.displayTitle} 封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(track.displayTitle, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            // Blank artists are dropped. A track with artist "" and group Jazz shows just Jazz,
            // and one with artist A shows A · Jazz.
            Text(
                listOfNotNull(track.artist?.takeIf { it.isNotBlank() }, track.groupName).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                if (playable) track.sourceName else "缺少服务器音源",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The current-track icon takes priority over the play icon. A row that is neither current
        // nor playable gets no trailing icon.
        if (current) Icon(Icons.Rounded.Equalizer, contentDescription = "当前歌曲", tint = MaterialTheme.colorScheme.primary)
        else if (playable) Icon(Icons.Rounded.PlayArrow, contentDescription = "播放 ${track.displayTitle}", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A read-only summary of the connection: server address, track count and cache flag. Its only
 * action is the onDisconnect callback.
 */
@Composable
private fun ConnectionSettings(state: WorkstationState, onDisconnect: () -> Unit) {
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item { ConnectionSettingsHeader(state = state) }
        item { ConnectionSettingsServer(server = state.server) }
        item {
            ConnectionSettingsLibrary(
                trackCount = state.tracks.size,
                cached = state.cached,
            )
        }
        item { ConnectionSettingsDisconnect(onDisconnect = onDisconnect) }
        item { ConnectionSettingsFooter() }
    }
}
