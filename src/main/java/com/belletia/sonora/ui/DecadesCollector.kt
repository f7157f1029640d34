/*
 * Regroups each emitted album list by decade and passes the groups, sorted by decade, to the
 * wrapped collector.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Album

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

class DecadesCollector(
        private val collector: FlowCollector<List<Pair<Int, List<Album>>>>
    ) : FlowCollector<List<Album>> {
        override suspend fun emit(value: List<Album>) {
            // Null years and years of 1000 or below are filtered first, so year!! cannot throw;
            // 1987 becomes (1987 / 10) * 10 = 1980.
            collector.emit(
                value
                    .filter { (it.year ?: 0) > 1000 }
                    .groupBy { (it.year!! / 10) * 10 }
                    .toList()
                    .sortedByDescending { it.first }
            )
        }
    }
