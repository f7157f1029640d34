package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.belletia.sonora.data.WorkstationTrack

// Row for one track. It is highlighted when it is the player's current track (no player track
// means no row highlights); tapping it plays the track from the filtered list.
@Composable
internal fun TrackItem(items: List<Any?>, vm: WorkstationViewModel, filtered: List<Any?>, state: State<Any>, player: State<Any>) = @Composable fun LazyItemScope.(index: Int) {
                            // The cast fails at runtime if items holds anything but
                            // WorkstationTrack.
                            val track = items[index] as WorkstationTrack
                            // Highlight compares ids, not instances, so a reloaded copy of the
                            // current track still highlights; a null player track never matches.
                            TrackRow(track, workstationStateOf(state).server, track.id == playerStateOf(player).currentTrack?.id) { playTrack(vm, filtered, track) }
                        }
