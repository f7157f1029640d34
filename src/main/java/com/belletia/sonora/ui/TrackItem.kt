package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope

// Row for one track. It is highlighted when it is the player's current track (no player track
// means no row highlights); tapping it plays the track from the filtered list.
@androidx.compose.runtime.Composable
internal fun TrackItem(items: List<Any?>, vm: WorkstationViewModel, filtered: List<Any?>, state: androidx.compose.runtime.State<Any>, player: androidx.compose.runtime.State<Any>) = @androidx.compose.runtime.Composable fun LazyItemScope.(index: Int) {
                            // The cast fails at runtime if items holds anything but
                            // WorkstationTrack.
                            val track = items[index] as com.belletia.sonora.data.WorkstationTrack
                            // Highlight compares ids, not instances, so a reloaded copy of the
                            // current track still highlights; a null player track never matches.
                            TrackRow(track, workstationStateOf(state).server, track.id == playerStateOf(player).currentTrack?.id) { playTrack(vm, filtered, track) }
                        }
