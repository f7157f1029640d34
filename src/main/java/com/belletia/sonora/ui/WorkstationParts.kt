/*
 * Small adapters between the workstation Compose screen and WorkstationViewModel. Function objects
 * bind a view model and a queue index into a no-argument click handler. Casts read untyped
 * State<Any> holders as the screen or player state, and two helpers write and read the selected
 * group in a MutableState.
 */
package com.belletia.sonora.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belletia.sonora.data.WorkstationTrack

/** Plays the queue entry at [index]. */
internal class QueueItemClick(private val vm: WorkstationViewModel, private val index: Int) : () -> Unit {
    override fun invoke() = vm.selectQueued(index)
}

/** Removes the queue entry at [index]. */
internal class QueueItemRemove(private val vm: WorkstationViewModel, private val index: Int) : () -> Unit {
    override fun invoke() = vm.removeQueued(index)
}

/** Plays the filtered list, starting at [track]. */
internal fun playTrack(vm: WorkstationViewModel, filtered: List<Any?>, track: WorkstationTrack) =
    vm.play(filtered.filterIsInstance<WorkstationTrack>(), track.id)

/**
 * The cast throws ClassCastException when the holder's value is anything other than a
 * WorkstationState.
 */
internal fun workstationStateOf(state: State<Any>): WorkstationState = state.value as WorkstationState

internal fun playerStateOf(player: State<Any>): WorkstationPlayerState = player.value as WorkstationPlayerState

internal fun selectGroup(group: String, selected: MutableState<String>) {
    selected.value = group
}

internal fun selectedGroupOf(selected: MutableState<String>): String = selected.value

@Composable
internal fun groupChipLabel(group: String) = Text(group)
