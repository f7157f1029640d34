/*
 * Holds one server's track list and the time it was refreshed.
 */
package com.belletia.sonora.data

data class WorkstationLibrary(val server: String, val refreshedAt: Long, val tracks: List<WorkstationTrack>)
