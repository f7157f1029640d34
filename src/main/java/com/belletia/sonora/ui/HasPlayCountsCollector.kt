/*
 * Reduces each emitted album list to one flag: true when at least one album has a non-null play
 * count.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

import kotlinx.coroutines.flow.FlowCollector

class HasPlayCountsCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<List<Album>> {
    override suspend fun emit(value: List<Album>) {
        collector.emit(value.any { it.playCount != null })
    }
}
