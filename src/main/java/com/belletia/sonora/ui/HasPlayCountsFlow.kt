package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// True once any album in the source list reports a play count.
class HasPlayCountsFlow(private val albums: Flow<List<Album>>) : Flow<Boolean> {
    /**
     * Each collection of this flow collects the source album flow again, emitting one Boolean per
     * album list.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing runs until this flow is collected, and cancelling the collector also stops the
        // source collection.
        albums.collect(HasPlayCountsCollector(collector))
    }
}
