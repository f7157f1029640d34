/*
 * Maps an index to a key by calling key with that index and its track.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.WorkstationTrack

private class QueueItemKey(
    private val key: (Int, WorkstationTrack) -> Any,
    private val items: List<WorkstationTrack>,
) : (Int) -> Any
{    override fun invoke(
        index: Int,
    ): Any = key(index, items[index])
}
