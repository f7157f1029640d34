/*
 * Declares the Retrofit suspend endpoints: fetch the playlist, and resolve an aid, with an
 * optional cid, to audio.
 */
package com.belletia.sonora.data

import retrofit2.http.GET
import retrofit2.http.Query

interface WorkstationApi {
    @GET("api/playlist")
    suspend fun playlist(): List<WorkstationTrack>

    @GET("api/bilibili/resolve")
    suspend fun resolve(@Query("aid") aid: String, @Query("cid") cid: String? = null): ResolvedWorkstationAudio
}
