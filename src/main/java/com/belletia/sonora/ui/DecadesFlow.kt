package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

import kotlin.Pair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Albums with a plausible year, grouped by decade, newest decade first.
class DecadesFlow(private val albums: Flow<List<Album>>) :
    Flow<List<Pair<Int, List<Album>>>> {
    /**
     * Collecting re-collects the source flow, emitting a fresh decade grouping for every album
     * list.
     */
    override suspend fun collect(collector: FlowCollector<List<Pair<Int, List<Album>>>>) {
        // Each source emission is regrouped and passed on. Nothing is cached, so every new
        // collection starts over from the source.
        albums.collect(DecadesCollector(collector))
    }
}
