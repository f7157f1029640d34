package com.belletia.sonora.ui

import com.belletia.sonora.data.WorkstationTrack

private class QueueItemContentType(
    private val items: List<WorkstationTrack>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? {
        // Accesses the item so an out-of-range index still fails here
        items[index]
        // Every row shares one null content type, so any row may reuse another's layout.
        return null
    }
}
