package com.belletia.sonora.ui

import com.belletia.sonora.data.WorkstationTrack

/** The workstation screen: connection, library and the request in flight. */
data class WorkstationState(
    val server: String = "",
    val connected: Boolean = false,
    val tracks: List<WorkstationTrack> = emptyList(),
    val refreshedAt: Long = 0L,
    val cached: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)

/** What the player shows, read from the MediaController. */
data class WorkstationPlayerState(
    val active: Boolean = false,
    val currentTrack: WorkstationTrack? = null,
    val queue: List<WorkstationTrack> = emptyList(),
    val currentIndex: Int = 0,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val seekable: Boolean = false,
    val hasNext: Boolean = false,
    val repeatMode: Int = 0,
    val shuffle: Boolean = false,
    val error: String? = null,
)
